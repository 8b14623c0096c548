/*
 * Starts the app by showing a splash view, running the consent form and then starting ads inside
 * the root layout. setLayout tears down any previous state through dispose and rebuilds
 * everything, and it runs on creation and again on every configuration change. On back press the
 * state resolved from AdSettings chooses between a star-rating dialog, a promo rate dialog or
 * leaving at once. Each exit path calls dispose before the default back handling.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout

import com.google.android.gms.ads.MobileAds

class Begin : Activity() {
    private var rlMother: RelativeLayout? = null
    private var finalLayout : FinalLayout? = null
    private lateinit var p : AdSettings

    /**
     * Every access is null-aware, so this can run repeatedly, including before any layout exists.
     */
    private fun dispose() {
        finalLayout?.onPauseAds()
        finalLayout?.motherLayout?.removeAllViews()
        finalLayout = null
        rlMother?.removeAllViews()
        rlMother = null
    }

    private fun setLayout() {
        dispose()
        rlMother = findViewById<RelativeLayout>(R.id.totalLayout)
        rlMother?.setBackgroundColor(Color.WHITE)

        finalLayout?.motherLayout?.removeAllViews()
        finalLayout = null
        finalLayout = FinalLayout(this)
        rlMother?.addView(SplashContext(this).buildSplashLayout())

        // Both callbacks run on the UI thread and start ads in the root layout. The first clears
        // the root and adds a fresh splash view before doing so.
        ConsentDialog(this).showConsentForm(
            rlMother, 3000,
            {
                runOnUiThread {
                    rlMother?.let {
                        it.removeAllViews()
                        it.addView(SplashContext(this).buildSplashLayout())
                        finalLayout?.initAds(it)
                    }
                }
            },
            {
                runOnUiThread {
                    rlMother?.let {
                        finalLayout?.initAds(it)
                    }
                }
            }
        )
    }

    /**
     * If the resolved state matches none of the three states, the press is consumed and the
     * activity stays open.
     */
    override fun onBackPressed() {
        // Settings may not be loaded yet if the activity is closed very early
        if (::p.isInitialized) {
            p.resolveState().let {
                if (it == p.stateRating) {
                    // Ads are resumed while the dialog is shown. Exit happens only from the
                    // dialog's callback, and only if the activity is not already finishing or
                    // destroyed.
                    finalLayout?.onResumeAds()
                    StarRatingDialog(this).show {
                        if (!isDestroyed && !isFinishing) runOnUiThread {
                            dispose()
                            super.onBackPressed()
                        }
                    }
                } else if (it == p.statePromo) {
                    finalLayout?.onResumeAds()
                    PromoRateDialog(this).showRateDialog {
                        if (!isDestroyed && !isFinishing) runOnUiThread {
                            dispose()
                            super.onBackPressed()
                        }
                    }
                } else if (it == p.stateExit) {
                    if (!isDestroyed && !isFinishing) {
                        dispose()
                        super.onBackPressed()
                    }
                }
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A configuration change rebuilds the whole layout, including a new consent form and new
        // ads.
        setLayout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.begin)

        p = AdSettings.getValue(applicationContext)

        // The ads SDK is initialised with the app id before setLayout can start any ads.
        MobileAds.initialize(applicationContext, getString(R.string.ADMOB_APP_ID))

        // The stored flag is inverted on every creation, so it alternates between launches.
        p.cift.value = !p.cift.value

        setLayout()
    }

    override fun onDestroy() {
        // Ads are paused and views released before the default teardown.
        dispose()
        super.onDestroy()
    }
}
