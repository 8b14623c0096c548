/*
 * Shows an AdMob medium-rectangle banner under a small "Ad" label, and tells the caller through
 * three callbacks whether to go on with the ad, go on without it, or add it late. In begin mode, a
 * watchdog thread posts loadAd to the UI thread and allows three seconds. Otherwise init loads the
 * ad at once. The watchdog and the ad listener share the atomic state, and whichever moves it to
 * done first decides the outcome. After onAdLoaded has built the layout, the caller attaches
 * getTotalAdFragment to a parent, sets the anchor id and calls showTotalAd.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.concurrent.atomic.AtomicInteger

/**
 * forBegin picks the ad unit, decides whether the watchdog runs, and sets the top margin used by
 * showTotalAd.
 */
internal class AdBannerController(
    private val activity: Activity,
    private val forBegin: Boolean,
    private val onProceedNoAds: () -> Unit,
    private val onProceedAds: () -> Unit,
    private val onAddAdsLater: () -> Unit,
) {
    private val screenHeight: Float = activity.resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = activity.resources.displayMetrics.widthPixels.toFloat()
    /**
     * A square screen counts as wide, which only shortens the begin-mode top margin.
     */
    private val isWideScreen: Boolean = screenWidth >= screenHeight
    /**
     * State only moves forward: idle, then waiting once the watchdog has posted loadAd, then done
     * once a load result or the timeout is handled; the non-begin path goes straight from idle to
     * done.
     */
    private val stateIdle = 0
    private val stateWaitLoad = 1
    private val stateDone = 2
    private val isAdTestMode = false
    /**
     * Pixels from the real display density, for example 42 px for 14 dp at density 3; showTotalAd
     * subtracts it from the top margin.
     */
    private val labelTextSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        14f,
        activity.resources.displayMetrics
    )

    private lateinit var totalAdFragment: RelativeLayout
    private lateinit var adFragment: RelativeLayout
    private lateinit var adLabel: TextView
    private lateinit var adView: AdView
    private var leaveCount = 0

    private var topAnchorId = 0
    /**
     * Set from both the UI thread and the watchdog thread, so each move is one atomic step.
     */
    private val state = AtomicInteger(stateIdle)

    init {
        // Begin mode leaves the load to the watchdog so a timeout can cut it short; the other path
        // has no time limit.
        if (forBegin) {
            startWatchdog()
        } else {
            loadAd()
        }
    }

    fun hideTotalAd() {
        if (::totalAdFragment.isInitialized)
            totalAdFragment.visibility = View.INVISIBLE
    }

    /**
     * totalAdFragment is read without an initialization check, so buildLayout must already have
     * run; the block is centered below topAnchorId and fades in over 500 ms.
     */
    fun showTotalAd() {
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            addRule(RelativeLayout.BELOW, topAnchorId)
            addRule(RelativeLayout.CENTER_HORIZONTAL)

            val marginSize = if (forBegin) {
                if (isWideScreen) {
                    30f
                } else {
                    70f
                }
            } else {
                50f
            }

            // The label height comes off the margin: with 140 px for 50 dp and a 42 px label,
            // topMargin is 98.
            topMargin = dpToPx(marginSize).toInt() - labelTextSize.toInt()

            bottomMargin = dpToPx(15f).toInt()
        }

        totalAdFragment.layoutParams = lp

        totalAdFragment.alpha = 0f
        totalAdFragment.visibility = View.VISIBLE

        totalAdFragment.animate()
            .alpha(1f)
            .setDuration(500)
            .start()
    }

    fun setTopAnchorId(anchorId: Int) {
        topAnchorId = anchorId
    }

    fun getTotalAdFragment() = totalAdFragment

    /**
     * Each lateinit is checked first, so calling this before any load only releases what exists.
     */
    fun destroy() {
        if (::totalAdFragment.isInitialized)
            totalAdFragment.removeAllViews()
        if (::adView.isInitialized)
            adView.destroy()
    }

    private fun isActivityDestroyed(): Boolean {
        if (activity.isDestroyed || activity.isFinishing)
            return true
        return false
    }

    /**
     * The label gets its generated id before adFragment's BELOW rule reads it, and adView must
     * already exist from loadAd.
     */
    private fun buildLayout() {
        // total ad fragment
        totalAdFragment = RelativeLayout(activity).apply {
            val padding = dpToPx(0.8f).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.INVISIBLE
        }

        adLabel = TextView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_START)
            }

            styleLabel(this)

            id = View.generateViewId()
            setBackgroundColor(Color.parseColor("#f4f4f4"))
        }
        totalAdFragment.addView(adLabel)

        // ad fragment
        adFragment = RelativeLayout(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // below the label, centered
                addRule(RelativeLayout.BELOW, adLabel.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            }
            val padding = dpToPx(0.8f).toInt()
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(Color.parseColor("#d5d5d5"))
        }
        totalAdFragment.addView(adFragment)

        // ad view
        adFragment.addView(adView)
    }

    private fun loadAd() {
        // Personalization
        val settings = AdSettings.getValue(activity.applicationContext)
        // The ad is personalized only when the stored value equals statePersonalized.
        val personalizeAd = settings.personalize.value == settings.statePersonalized

        // Ad Unit
        val adUnit = if (forBegin) {
            activity.getString(R.string.ADMOB_BEGIN_RECT)
        } else {
            activity.getString(R.string.ADMOB_PREFS_RECT)
        }

        adView = AdView(activity).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            setAdSize(AdSize.MEDIUM_RECTANGLE)
            adUnitId = if (isAdTestMode) "ca-app-pub-3940256099942544/6300978111" else adUnit
            id = View.generateViewId()
        }

        // Without personalization, the request sends npa set to 1 in the AdMob adapter extras,
        // which asks for non-personalized ads.
        val adRequest = if (personalizeAd) {
            AdRequest.Builder().build()
        } else {
            val bundle = Bundle()
            bundle.putString("npa", "1")
            AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
                .build()
        }

        adView.loadAd(adRequest)

        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                super.onAdFailedToLoad(errorCode)
                // If state was already done, the timeout has already sent the caller on without
                // ads, so nothing more is reported.
                if (isActivityDestroyed() || state.getAndSet(stateDone) == stateDone) return

                onProceedNoAds()
            }

            override fun onAdLeftApplication() {
                super.onAdLeftApplication()

                // After the second time the user leaves the app through the ad, the whole block is
                // detached and the AdView is destroyed.
                leaveCount++

                if (leaveCount >= 2) {
                    totalAdFragment.removeAllViews()
                    (totalAdFragment.parent as ViewGroup).removeView(totalAdFragment)
                    adView.destroy()
                }
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                if (isActivityDestroyed()) return

                // A previous done state means the timeout already sent the caller on without ads,
                // so the ad is offered through onAddAdsLater instead.
                if (state.getAndSet(stateDone) == stateDone) {
                    buildLayout()

                    onAddAdsLater()

                    return
                }

                buildLayout()

                onProceedAds()
            }
        }
    }

    private fun startWatchdog() {
        Thread(object : Runnable {
            override fun run() {
                val finishTime = SystemClock.uptimeMillis() + 3000

                while (true) {
                    // The loop ends once any outcome is recorded or the activity goes away, and it
                    // polls every 100 ms.
                    if (state.get() == stateDone) break

                    if (isActivityDestroyed()) break

                    // Moving to waiting before posting makes this branch post loadAd only once,
                    // and an answer to that load can't be overwritten by this move.
                    if (state.compareAndSet(stateIdle, stateWaitLoad)) {
                        activity.runOnUiThread(object : Runnable {
                            override fun run() {
                                loadAd()
                            }
                        })
                    } else if (state.get() == stateWaitLoad) {
                        // compareAndSet stops a load answer and the timeout from both reporting;
                        // onProceedNoAds runs on this background thread.
                        if (SystemClock.uptimeMillis() > finishTime && state.compareAndSet(stateWaitLoad, stateDone)) {
                            onProceedNoAds()
                        }
                    }

                    try {
                        Thread.sleep(100)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                }
            }
        }).start()
    }

    /**
     * Scales by screen height, not density: 1080×1920 gives about 2.8 px per dp, while 1080×2400
     * is scaled by 0.834 to about 2.92; both branches agree at a ratio of exactly 2.056.
     */
    private fun dpToPx(dp: Float): Float {
        return if (screenHeight / screenWidth <= 2.056f) {
            dp * 0.001458333f * screenHeight
        } else {
            dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        }
    }

    private fun styleLabel(textView: TextView) = textView.apply {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize)
        text = " Ad "
        isAllCaps = false
        setTextColor(Color.BLACK)
        gravity = Gravity.CENTER
        typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }
}
