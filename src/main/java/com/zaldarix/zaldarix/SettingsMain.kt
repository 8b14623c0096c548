/*
 * Builds the settings screen in code: a header whose back action finishes the activity, a scroll
 * view of items from ItemsBuilder, and an ad banner added under the last item when the ad
 * controller reports that ads can proceed. buildLayout runs after onCreate creates the root layout
 * and runs again on each configuration change. onCreate sets AdSettings.isReady, and the end of
 * buildLayout clears it.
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

class SettingsMain : Activity() {

    private lateinit var prefs: AdSettings
    private lateinit var layoutBuilder: LayoutBuilder
    private var panel: AdBannerController? = null
    private var rootLayout: RelativeLayout? = null

    /**
     * The screen is rebuilt from scratch for the new configuration, and the banner is destroyed
     * before the views are removed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val layout = rootLayout
        if (layout != null) {
            panel?.destroy()
            panel = null
            layout.removeAllViews()
        }
        buildLayout()
    }

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)

        prefs = AdSettings.getValue(applicationContext)
        prefs.isReady = true

        layoutBuilder = LayoutBuilder(this)

        val layout = RelativeLayout(this)
        layout.layoutParams = RelativeLayout.LayoutParams(layoutBuilder.matchParent, layoutBuilder.matchParent)
        layout.setBackgroundColor(Color.parseColor("#fafafa"))
        rootLayout = layout

        setContentView(layout)

        buildLayout()
    }

    override fun onDestroy() {
        val layout = rootLayout
        if (layout != null) {
            panel?.destroy()
            panel = null
            layout.removeAllViews()
        }
        rootLayout = null
        super.onDestroy()
    }

    private fun buildLayout() {
        val scrollHeight = resources.displayMetrics.heightPixels
        val scrollWidth = resources.displayMetrics.widthPixels
        layoutBuilder.resetLayout()

        // Relies on rootLayout, which onCreate assigns before the first build.
        val header = HeaderBuilder(this).buildHeader(rootLayout!!, "Settings") {
            finish()
        }

        val scrollView = ScrollView(this)
        scrollView.isFocusableInTouchMode = true
        // With FOCUS_BEFORE_DESCENDANTS, the scroll view takes focus ahead of its children.
        scrollView.descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        scrollView.layoutParams = RelativeLayout.LayoutParams(
            layoutBuilder.matchParent,
            layoutBuilder.matchParent
        ).apply { addRule(RelativeLayout.BELOW, header.id) }
        rootLayout?.addView(scrollView)

        val content = RelativeLayout(this)
        // A WRAP_CONTENT height lets the content grow past the screen, so the scroll view can
        // scroll it.
        content.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        content.id = View.generateViewId()
        scrollView.addView(content)

        ItemsBuilder().build(content, layoutBuilder, this)

        val oldPanel = panel
        if (oldPanel != null) {
            oldPanel.destroy()
            panel = null
        }
        panel = AdBannerController(
            this,
            forBegin = false,
            onProceedNoAds = {},
            onProceedAds = {
                runOnUiThread {
                    // The view work is posted to the UI thread, and panel?.let skips it if the
                    // controller has been destroyed and cleared in the meantime.
                    panel?.let { adPanel ->
                        adPanel.setTopAnchorId(layoutBuilder.lastEntryId())
                        content.addView(adPanel.getTotalAdFragment())
                        adPanel.showTotalAd()
                    }
                }
            },
            onAddAdsLater = {}
        )

        // TapDetector opens settings only while this flag is false.
        prefs.isReady = false
    }
}
