package com.zaldarix.zaldarix

import android.content.Context

/**
 * Resolves an asset named without its extension, such as "backs/p/0", to the uri of the file of
 * that name in its assets folder, so the screens and the wallpaper load the same file.
 */
class AssetPathResolver {
    /**
     * Drops the extension, e.g. "backs/p/0" becomes folder "backs/p" and name "0"; a path without
     * '/' looks in the assets root.
     */
    fun resolve(ctx: Context, path: String): String {
        val folder = path.substringBeforeLast('/', "")
        val name = path.substringAfterLast('/')
        // The first listed file whose name without extension matches is used; with none, the bare
        // name is used, still without an extension.
        val file = ctx.assets.list(folder)?.firstOrNull { it.substringBeforeLast('.') == name } ?: name
        return "file:///android_asset/" + if (folder.isEmpty()) file else "$folder/$file"
    }
}
