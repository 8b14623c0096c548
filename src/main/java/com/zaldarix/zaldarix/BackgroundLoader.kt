package com.zaldarix.zaldarix

import android.content.Context
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture

/**
 * Loads a background picture in two steps: decoding, which may run on any thread, and the texture,
 * which must be made on the render thread.
 */
class BackgroundLoader {

    /**
     * Decodes the asset named without its extension, such as "backs/p/0", into a Pixmap.
     */
    fun loadBitmap(context: Context, path: String): Pixmap {
        // AssetManager.open takes a path relative to the assets folder, so the uri prefix is
        // stripped back off.
        val asset = AssetPathResolver().resolve(context, path).removePrefix("file:///android_asset/")
        val bytes = context.assets.open(asset).use { it.readBytes() }
        return Pixmap(bytes, 0, bytes.size)
    }

    /**
     * Uploads the Pixmap as a texture and frees it.
     */
    fun toTexture(bitmap: Pixmap): Texture {
        val texture = Texture(bitmap)
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear)
        // The pixels now live in the texture, so the Pixmap is freed here and the caller must not
        // use it again.
        bitmap.dispose()
        return texture
    }
}
