/*
 * Builds the app's main screen in code: a ScrollView inside motherLayout holds contentLayout,
 * which gets a top strip, a large wallpaper image and three icons. Each of these is wired to an
 * action that starts an activity or shows a toast. Construction runs buildLayout, which also sends
 * stats reports. The host passes its container to initAds, whose callbacks either put motherLayout
 * into that container with or without the ad view, or add the ad view later. The ad view is always
 * anchored under the wallpaper image. onPauseAds drops the ad controller, and onResumeAds hides
 * the ad.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Toast

class FinalLayout(private val activity: Activity) : ContextWrapper(activity) {
    private val layoutHelper = LayoutBuilder(this)
    private val appState: AdSettings = AdSettings.getValue(applicationContext)

    /**
     * The root that the attach and refresh runnables place into the host container.
     */
    val motherLayout: RelativeLayout = RelativeLayout(this).apply {
        layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        id = View.generateViewId()
    }
    private val contentLayout: RelativeLayout = RelativeLayout(this).apply {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        id = View.generateViewId()
    }

    /**
     * Null until initAds runs and again after onPauseAds. Every callback reads it into a local
     * first, so one arriving after onPauseAds finds null and skips the ad steps.
     */
    private var adHelper: AdBannerController? = null

    /**
     * Replaced in buildLayout by the image view that createView returns; its id is read at
     * ad-attach time as the anchor for the ad view.
     */
    var wallpaperImage: ImageView = ImageView(this)
        private set

    /**
     * Stays after the property declarations because Kotlin runs initializers in declaration order,
     * so motherLayout, contentLayout, adHelper and wallpaperImage already exist when buildLayout
     * uses them.
     */
    init {
        buildLayout()
    }


    fun onResumeAds() {
        // After onPauseAds, adHelper is null, so this does nothing until initAds runs again.
        adHelper?.hideTotalAd()
    }

    fun onPauseAds() {
        // Destroyed before the reference is dropped; a repeated call finds null and does nothing.
        adHelper?.destroy()
        adHelper = null
    }


    /**
     * Call after construction, since these callbacks read motherLayout's children and add into
     * contentLayout, both of which buildLayout fills.
     */
    fun initAds(rlMother: RelativeLayout) {
        adHelper = AdBannerController(
            activity = activity,
            forBegin = true,
            onProceedAds = AttachMotherLayoutAction(rlMother),
            onProceedNoAds = RefreshMotherLayoutAction(rlMother),
            onAddAdsLater = {
                if (motherLayout.childCount > 0) {
                    // Copied to a local because Kotlin cannot smart-cast a mutable property after
                    // a null check. This path adds the ad view without touching rlMother.
                    val helper = adHelper
                    if (helper != null) {
                        helper.setTopAnchorId(wallpaperImage.id)
                        contentLayout.addView(helper.getTotalAdFragment())
                        helper.showTotalAd()
                    }
                }
            }
        )
    }

    private fun buildLayout() {
        //Screen dimensions
        val displayMetricsCurrent = resources.displayMetrics
        val screenHeight = displayMetricsCurrent.heightPixels
        val screenWidth = displayMetricsCurrent.widthPixels

        //Inflate
        layoutHelper.resetLayout()
        // Focusable in touch mode with FOCUS_BEFORE_DESCENDANTS, so the scroll view itself takes
        // focus ahead of its children.
        val scrollView: ScrollView = ScrollView(this).apply {
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            layoutParams = RelativeLayout.LayoutParams(layoutHelper.matchParent,
                    layoutHelper.matchParent)
        }
        motherLayout.addView(scrollView)
        // contentLayout is the scroll view's only child; every element below, and the ad view, go
        // into it, so they scroll as one block.
        scrollView.addView(contentLayout)

        // Entries 0 and 2 are rule constants from layoutHelper, and entries 1 and 3 are a view id
        // or 0. A fresh array is built for each view.
        var list = IntArray(4).apply {
            set(0, layoutHelper.ruleAlignParentTop)
            set(1, 0)
            set(2, layoutHelper.ruleCenterHorizontal)
            set(3, 0)
        }


        // background
        layoutHelper
                .createView(
                        layoutHelper.iconType,
                        contentLayout,
                        width = layoutHelper.matchParent,
                        heightDp = 45f,
                        rules = list,
                        textColor = "#f5f5f5",
                        onClick = NoOpAction)


        list = IntArray(4).apply {
            set(0, layoutHelper.ruleAlignParentTop)
            set(1, 0)
            set(2, layoutHelper.ruleCenterHorizontal)
            set(3, 0)
        }

        // The cast throws during construction if createView returns anything other than an
        // ImageView.
        wallpaperImage = layoutHelper
            .createView(
                    layoutHelper.iconType,
                    contentLayout,
                    widthDp = 170f,
                    topMarginDp = 125f,
                    rules = list,
                    backImg = "drawables/set.jpg",
                    clickable = true,
                    onClick = AttachLiveWallAction()
            ) as ImageView

        list = IntArray(4).apply {
            set(0, layoutHelper.ruleAlignParentTop)
            set(1, 0)
            set(2, layoutHelper.ruleCenterHorizontal)
            set(3, 0)
        }


        val moreIcon = layoutHelper.createView(
                layoutHelper.iconType,
                contentLayout,
                widthDp = 58f,
                topMarginDp = (45 - 29f),
                rules = list,
                backImg = "drawables/more.png",
                clickable = true,
                onClick = OpenMoreApps())

        // Entry 3 is moreIcon.id, so moreIcon must be created before this array. The settings icon
        // sits relative to it with a 50 dp end margin, and the info icon below mirrors this with a
        // 50 dp start margin.
        list = IntArray(4).apply {
            set(0, layoutHelper.ruleAlignParentTop)
            set(1, 0)
            set(2, layoutHelper.ruleAlignLeftRoot)
            set(3, moreIcon.id)
        }

        layoutHelper.createView(
                layoutHelper.iconType,
                contentLayout,
                widthDp = 58f,
                topMarginDp = (45 - 29f),
                endMarginDp = 50f,
                rules = list,
                backImg = "drawables/settings.png",
                clickable = true,
                onClick = ConfigureLiveWallAction())



        list = IntArray(4).apply {
            set(0, layoutHelper.ruleAlignParentTop)
            set(1, 0)
            set(2, layoutHelper.ruleAlignRightRoot)
            set(3, moreIcon.id)
        }
        layoutHelper.createView(
                layoutHelper.iconType,
                contentLayout,
                widthDp = 58f,
                startMarginDp = 50f,
                topMarginDp = (45 - 29f),
                rules = list,
                backImg = "drawables/info_general.png",
                clickable = true,
                onClick = ShowInfoAction())



        //Stats
        StatsReporter(applicationContext).reportDirectives()
        if (appState.firstTimeInstall.value) {
            StatsReporter(applicationContext).reportInstall()
            // Cleared right after the install report so later constructions skip it.
            appState.firstTimeInstall.value = false
        }

    }

    /**
     * Tries three launches in turn, each inside the catch of the one before. First comes the
     * change-live-wallpaper screen preselecting LwLauncher, then the general live wallpaper
     * chooser with a hint toast, then a vendor-specific action. If all three fail, only a toast is
     * shown.
     */
    private inner class AttachLiveWallAction : () -> Unit {
        override fun invoke() {
            // LIVE WALLPAPER in Set Btn
            appState.canShowAds = true
            try {
                Intent().run {
                    action = WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER
                    val pkg = LwLauncher::class.java.`package`
                    val cls = LwLauncher::class.java.canonicalName
                    // A null package or canonical name leaves no component to name, so a toast
                    // replaces the launch and the fallbacks are not tried.
                    if (cls == null || pkg == null) {
                        Toast.makeText(
                            applicationContext,
                            "We are sorry but your device does not " +
                                    "support this live wallpaper :( ",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        putExtra(
                            WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                            ComponentName(pkg.name, cls)
                        )
                        // Request code 0; the result is delivered to the host activity's
                        // onActivityResult.
                        activity.startActivityForResult(this, 0)
                    }
                }
            } catch (e: ActivityNotFoundException) {
                try {
                    // Fall back to the live wallpaper chooser
                    Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER).run {
                        activity.startActivityForResult(this, 0)
                        Toast.makeText(
                            applicationContext,
                            "Choose " + getString(R.string.app_name) + " from listOfViews",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } catch (e1: ActivityNotFoundException) {
                    try {
                        //Open live wallpaper picker on Nook
                        Intent().run {
                            action = "com.bn.nook.CHANGE_WALLPAPER"
                            activity.startActivityForResult(this, 0)
                        }
                    } catch (e2: ActivityNotFoundException) {
                        // No live wallpaper picker available
                        Toast.makeText(
                            applicationContext,
                            "We are sorry but your device does not " +
                                    "support live wallpapers :( ", Toast.LENGTH_LONG
                        ).show()
                    }
                }

            }
        }
    }

    private inner class OpenMoreApps : () -> Unit {
        /**
         * Opens the store app's publisher search through a market: URI; without a handler for that
         * scheme, it falls back to the store's web page through openUrl.
         */
        override fun invoke() {
            //Load more apps
            val devId = appState.adConfig.storeName
            // A storeName of a single space is treated as unavailable, and only the message is
            // shown.
            if (devId != " ") {
                try {
                    val intent = Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:$devId"))
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    openUrl(activity, "https://play.google.com/store/apps/developer?id=$devId")
                }

            } else {
                Toast.makeText(applicationContext,
                        "No internet, try again", Toast.LENGTH_LONG).show()
            }
        }
    }


    /**
     * Starts only when some activity resolves the URL; otherwise nothing happens and no message is
     * shown.
     */
    private fun openUrl(context: Context, url: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (browserIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(browserIntent)
        }
    }

    /**
     * Given to the top strip, whose click therefore does nothing.
     */
    private object NoOpAction : () -> Unit {
        private fun doNothing() {}
        override fun invoke() = doNothing()
    }

    private inner class ConfigureLiveWallAction : () -> Unit {
        /**
         * Starts SettingsMain through this wrapper, whose base is the activity, so no new-task
         * flag is needed.
         */
        override fun invoke() {
            val settingsIntent = Intent()
            settingsIntent.run {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setClass(applicationContext, SettingsMain::class.java)
            }
            startActivity(settingsIntent)
        }
    }

    private inner class ShowInfoAction : () -> Unit {
        /**
         * Same pattern as ConfigureLiveWallAction, targeting InfoGeneral.
         */
        override fun invoke() {
            val genInfoIntent = Intent()
            genInfoIntent.run {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                setClass(applicationContext, InfoGeneral::class.java)
            }
            startActivity(genInfoIntent)
        }
    }

    /**
     * Attach path: runOnUiThread keeps the view changes on the UI thread whichever thread invokes
     * the callback.
     */
    private inner class AttachMotherLayoutAction(private val rlMother: RelativeLayout) : () -> Unit {
        override fun invoke() {
            attachIfHasChildren()
        }

        private fun attachIfHasChildren() {
            if (motherLayout.childCount > 0) {
                activity.runOnUiThread(AttachMotherLayoutRunnable())
            }
        }

        private inner class AttachMotherLayoutRunnable : Runnable {
            override fun run() {
                // Clearing rlMother first detaches motherLayout if it is already there, since
                // adding a view that still has a parent throws.
                rlMother.removeAllViews()
                rlMother.addView(motherLayout)
                // The ad view goes into contentLayout with wallpaperImage.id as its top anchor and
                // is then shown. With no controller, only the layout is attached.
                val helper = adHelper
                if (helper != null) {
                    helper.setTopAnchorId(wallpaperImage.id)
                    contentLayout.addView(helper.getTotalAdFragment())
                    helper.showTotalAd()
                }
            }
        }
    }

    /**
     * Refresh path: attaches motherLayout the same way as the attach path but adds no ad view.
     */
    private inner class RefreshMotherLayoutAction(private val rlMother: RelativeLayout) : () -> Unit {
        override fun invoke() {
            refreshIfHasChildren()
        }

        private fun refreshIfHasChildren() {
            if (motherLayout.childCount > 0) {
                activity.runOnUiThread(RefreshMotherLayoutRunnable())
            }
        }

        private inner class RefreshMotherLayoutRunnable : Runnable {
            override fun run() {
                rlMother.removeAllViews()
                rlMother.addView(motherLayout)
            }
        }
    }
}
