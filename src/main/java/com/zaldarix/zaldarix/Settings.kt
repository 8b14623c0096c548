/*
 * Settings screen built entirely in code: onCreate creates and sizes the root RelativeLayout.
 * buildContent fills the root with a header, a ScrollView whose entries ItemsBuilder lays out
 * through the shared LayoutBuilder, and an ad banner. A configuration change tears the content
 * down and calls buildContent again rather than recreating the activity, and onDestroy runs the
 * same teardown.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.ScrollView

@Suppress("DEPRECATION")
class Settings : Activity() {
    private lateinit var prefs: AdSettings
    private lateinit var buttons: LayoutBuilder
    /**
     * Current banner controller; null before buildContent creates one and after teardown. The
     * ready callback reads it again.
     */
    private var adBanner: AdBannerController? = null
    private var rootLayout: RelativeLayout? = null

    private var screenHeight = 0f
    private var screenWidth = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        prefs = AdSettings.getValue(applicationContext)
        buttons = LayoutBuilder(this)

        val container = RelativeLayout(this)
        container.setBackgroundColor(Color.parseColor("#fafafa"))
        rootLayout = container
        setContentView(container)

        val params = container.layoutParams as ViewGroup.LayoutParams
        // Landscape gets a fixed scaled width, portrait 90% of the display width; e.g. 1080×1920
        // portrait gives 972 px wide and 600 × 2.8 = 1680 px tall.
        params.width = if (screenWidth > screenHeight) {
            scaleDp(600f).toInt()
        } else {
            (screenWidth.toFloat() * 0.9f).toInt()
        }
        params.height = scaleDp(600f).toInt()
        rootLayout?.layoutParams = params
        buildContent()
    }

    /**
     * Destroys the old banner and removes all views first, so buildContent starts from an empty
     * root.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (rootLayout != null) {
            if (adBanner != null) {
                adBanner!!.destroy()
                adBanner = null
            }
            rootLayout!!.removeAllViews()
        }
        buildContent()
    }

    override fun onDestroy() {
        if (rootLayout != null) {
            if (adBanner != null) {
                adBanner!!.destroy()
                adBanner = null
            }
            rootLayout!!.removeAllViews()
            rootLayout = null
        }
        super.onDestroy()
    }

    private fun buildContent() {
        // Metrics are read again because a configuration change may have swapped width and height,
        // and scaleDp depends on them.
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        // LayoutBuilder is reused across rebuilds, so resetLayout runs before ItemsBuilder adds
        // entries through it.
        buttons.resetLayout()

        val header = HeaderBuilder(this).buildHeader(rootLayout!!, "Settings") { finish() }
        val scrollView = ScrollView(this)
        // Letting the ScrollView take focus before its descendants keeps focus on the container
        // rather than on a child entry.
        scrollView.isFocusableInTouchMode = true
        scrollView.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        val scrollParams = RelativeLayout.LayoutParams(buttons.matchParent, buttons.matchParent)
        scrollParams.addRule(RelativeLayout.BELOW, header.id)
        scrollView.layoutParams = scrollParams
        rootLayout?.addView(scrollView)

        val content = RelativeLayout(this)
        content.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        content.id = View.generateViewId()
        scrollView.addView(content)

        ItemsBuilder().build(content, buttons, this)

        if (adBanner != null) {
            adBanner?.destroy()
            adBanner = null
        }
        // The banner is added only once it reports ready, anchored below the last entry from
        // LayoutBuilder inside the scrolling content.
        adBanner = AdBannerController(
            this,
            false,
            NoOpCallbackA(),
            {
                // The ready callback may arrive off the UI thread, so view changes are posted to
                // it. The field is re-read because the controller may have been destroyed in the
                // meantime.
                runOnUiThread {
                    val banner = adBanner
                    if (banner != null) {
                        banner.setTopAnchorId(buttons.lastEntryId())
                        content.addView(banner.getTotalAdFragment())
                        banner.showTotalAd()
                    }
                }
            },
            NoOpCallbackB()
        )
        prefs.isReady = false
    }

    /**
     * Same height-based factor as PrivacyPolicy.scaleDp, using the fields refreshed by
     * buildContent.
     */
    private fun scaleDp(value: Float): Float {
        var factor = 1f
        if (screenHeight / screenWidth <= 2.056f) {
            factor = factor * 0.001458333f * screenHeight
        } else {
            factor = factor * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        }
        return value * factor
    }
}
