package com.zaldarix.zaldarix

import android.app.Activity
import android.content.Intent
import android.widget.RelativeLayout

/**
 * Fills the wallpaper settings list: rows opening the background and galaxy screens, and check
 * rows for the sound and the double tap that opens the settings. The last row is the layout's
 * last entry, so the ad can be placed below it.
 */
internal class ItemsBuilder {
    fun build(content: RelativeLayout, layoutBuilder: LayoutBuilder, activity: Activity) {
        val prefs = AdSettings.getValue(activity.applicationContext)
        layoutBuilder.addRootPlaceholder(content)

        layoutBuilder.createView(
            layoutBuilder.textType,
            content,
            layoutBuilder.rowType,
            text = "Background",
            onClick = { activity.startActivity(Intent(activity, ChooseBack::class.java)) }
        )
        layoutBuilder.createView(
            layoutBuilder.textType,
            content,
            layoutBuilder.rowType,
            text = "Galaxy",
            onClick = { activity.startActivity(Intent(activity, GalaxyMenu::class.java)) }
        )
        // MusicController reads the sound flag only when it is built, so a change takes effect
        // with the next scene.
        layoutBuilder.createView(
            layoutBuilder.textType,
            content,
            layoutBuilder.rowCenterType,
            text = "  Sound",
            checkState = prefs.sound,
            onClick = {}
        )
        // Rows appear in call order; this one must stay last so the ad can be placed below it.
        layoutBuilder.createView(
            layoutBuilder.textType,
            content,
            layoutBuilder.rowCenterType,
            text = "  Double tap opens settings",
            checkState = prefs.doubleTapOpensSettings,
            onClick = {}
        )
    }
}
