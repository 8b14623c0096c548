/*
 * Lets the user place and size an overlay image over a full-screen background for the current
 * orientation, then either save that placement or reset it. onCreate treats the screen as
 * landscape when width is at least height, and picks the background path and the stored size and
 * offsets for that orientation. It then builds the overlay and two bottom buttons. The background
 * bitmap loads asynchronously through Glide and is applied by a listener. Set writes the overlay's
 * scale and relative centre back into the same orientation's settings, Reset calls
 * resetFloatPrefs, and both raise AdSettings.settingsChanged before finishing.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class Appearance : Activity() {
    private lateinit var galaxy: ImageOverlay
    private lateinit var rel : RelativeLayout
    private lateinit var p : AdSettings
    private var screenHeight : Float = 0.0f
    private var screenWidth : Float = 0.0f
    private var landscape = false
    /**
     * Stored sizes are multiplied by this factor for the overlay, and Set divides by it again, so
     * a stored size of 0.5 becomes 1.5 on screen and an overlay scale of 1.5 is saved back as 0.5.
     */
    private val scale = 3.0f

    /**
     * Drops both the overlay's background and the layout's bitmap background before the activity
     * leaves.
     */
    override fun onBackPressed() {
        galaxy.clearBackground()
        rel.background = null
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.appearance)

        p = AdSettings.getValue(applicationContext)

        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()

        // A square screen counts as landscape, so it uses the "backs/l" images and the land*
        // settings.
        landscape = screenWidth >= screenHeight
        val backgroundIndex = p.bgnIndex.value
        rel = findViewById<RelativeLayout>(R.id.appearanceLayout)
        loadBackground(if (landscape) "backs/l/${backgroundIndex}" else "backs/p/${backgroundIndex}")

        val size = if (landscape) p.landSize.value else p.portSize.value
        val offsetX = if (landscape) p.landX.value else p.portX.value
        val offsetY = if (landscape) p.landY.value else p.portY.value

        val overlayBuilder = ImageOverlay.ImageOverlayBuilder(this, rel, screenWidth, screenHeight)
        overlayBuilder.setPicPath("size_arrow.png")
        overlayBuilder.setOffset(offsetX, offsetY)
        overlayBuilder.setImageSize(size * scale, size * scale)
        // Both factors follow the size scale, giving 0.3 and about 0.9 here.
        overlayBuilder.setScaleButton("center", "Size", scale * 0.1f, scale * 0.3f)
        galaxy = overlayBuilder.build()

        val layoutBuilder = LayoutBuilder(this)

        layoutBuilder.addRootPlaceholder(rel)

        // Reset sits at the bottom left of the root placeholder. It is 200 by 50 in landscape and
        // 137 by 40 in portrait, with smaller text in portrait.
        layoutBuilder.createView(
            layoutBuilder.textType,
            rel,
            layoutBuilder.primaryButtonType, -100, -100,
            if (landscape) 200.0f else 137.0f,
            if (landscape) 50.0f else 40.0f,
            0.0f, 0.0f, 0.0f, 0.0f, if (landscape) 15.0f else 13.0f, 2.056f, 0.0f, 0.0f, 0.0f, 0.0f,
            intArrayOf(layoutBuilder.ruleAlignParentBottom, 0, layoutBuilder.ruleAlignLeftRoot, layoutBuilder.rootId),
            "button",
            "",
            "Reset",
            if (landscape) 25.0f else 20.0f,
            "#000000",
            Gravity.CENTER, Typeface.NORMAL,
            null,
            null,
            true
        ) {
            // Reset does not touch the overlay; it only resets the stored float preferences and
            // closes, so the next visit reads the reset values.
            p.resetFloatPrefs()
            AdSettings.settingsChanged = true
            finish()
        }

        // Set mirrors Reset but is anchored to the right edge of the root placeholder.
        layoutBuilder.createView(
            layoutBuilder.textType,
            rel,
            layoutBuilder.secondaryButtonType, -100, -100,
            if (landscape) 200.0f else 137.0f,
            if (landscape) 50.0f else 40.0f,
            0.0f, 0.0f, 0.0f, 0.0f, if (landscape) 15.0f else 13.0f, 2.056f, 0.0f, 0.0f, 0.0f, 0.0f,
            intArrayOf(layoutBuilder.ruleAlignParentBottom, 0, layoutBuilder.ruleAlignRightRoot, layoutBuilder.rootId),
            "button",
            "",
            "Set",
            if (landscape) 25.0f else 20.0f,
            "#000000",
            Gravity.CENTER, Typeface.NORMAL,
            null,
            null,
            true
        ) {
            // Only the current orientation's three values are written, so the other orientation
            // keeps its stored placement.
            if (landscape) {
                p.landSize.value = galaxy.scale / scale
                p.landX.value = galaxy.getRelativeCenterX()
                p.landY.value = galaxy.getRelativeCenterY()
            } else {
                p.portSize.value = galaxy.scale / scale
                p.portX.value = galaxy.getRelativeCenterX()
                p.portY.value = galaxy.getRelativeCenterY()
            }
            AdSettings.settingsChanged = true
            finish()
        }
    }

    /**
     * Receives the result of the Glide request started in loadBackground; nothing else uses this
     * listener.
     */
    private val backgroundListener = object : RequestListener<Bitmap> {
        override fun onResourceReady(
            resource: Bitmap?,
            model: Any?,
            target: Target<Bitmap>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {
            // The view background is set on the UI thread. Returning true tells Glide the resource
            // was handled, so the submitted target is not notified.
            runOnUiThread { rel.background = BitmapDrawable(resources, resource) }
            return true
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Bitmap>?,
            isFirstResource: Boolean
        ): Boolean {
            // A failed load is swallowed, and the layout simply keeps no background image.
            return true
        }
    }

    /**
     * The asset path is resolved and the bitmap is decoded at the screen's pixel size. The future
     * returned by submit is not kept, so the image arrives only through backgroundListener.
     */
    private fun loadBackground(path: String) {
        val request =
            Glide.with(this).asBitmap().load(AssetPathResolver().resolve(this, path))
                .override(screenWidth.toInt(), screenHeight.toInt())
        request.listener(backgroundListener)
        request.submit()
    }
}
