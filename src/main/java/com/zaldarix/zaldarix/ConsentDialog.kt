/*
 * Asks for ad-personalization consent and records the answer in both the app's AdSettings and the
 * consent library. showConsentForm checks the stored values first: if the choice is still open, it
 * starts a timeout thread and a consent-info request, and whichever of the timeout, the update or
 * the failure claims the shared finished flag first decides the outcome. That outcome is either
 * onDirectProceed or an in-code consent screen placed into the container. The screen is built by
 * buildConsentLayout, whose sizes come from scaleToScreen and the screen size fields the build
 * sets first. Yes or No stores the choice and then calls onAskingProceed.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import java.util.concurrent.atomic.AtomicBoolean

internal class ConsentDialog(private val activity: Activity) : ContextWrapper(activity) {

    /**
     * Loaded once at construction; personalize and eeaCitizen are compared with and set to its
     * state constants throughout the class.
     */
    private val settings = AdSettings.getValue(activity.applicationContext)

    /**
     * Claimed with compareAndSet by the timeout thread, the update callback and the failure
     * callback, so only the first of the three goes on to proceed or show the form.
     */
    private val finished = AtomicBoolean(false);

    fun showConsentForm(container: RelativeLayout?, timeout: Long, onAskingProceed: () -> Unit, onDirectProceed: () -> Unit) {
        // The flow runs only while personalization is undecided and EEA status is initial or
        // pending. Once eeaCitizen becomes stateDone, or a choice is stored, later calls go
        // straight to onDirectProceed.
        if (settings.personalize.value == settings.stateUnknown &&
            (settings.eeaCitizen.value == settings.initialStatus || settings.eeaCitizen.value == settings.statePending)) {
            // Reset so that a repeated call can be claimed again by this call's paths.
            finished.set(false);
            // Proceeds directly if the consent lookup does not answer within the timeout
            object : Thread() {
                override fun run() {
                    // uptimeMillis is monotonic, so wall-clock changes do not shorten or stretch
                    // the wait.
                    var timeStarted = SystemClock.uptimeMillis()
                    var waitMore = true;
                    // The loop also exits early when a listener callback claims the flag first.
                    while (waitMore && !finished.get()) {
                        waitMore = SystemClock.uptimeMillis() < timeStarted + timeout
                        // onDirectProceed is called on this background thread, not on the caller's
                        // thread.
                        if (!waitMore && finished.compareAndSet(false, true)) {
                            onDirectProceed()
                        }
                        try {
                            // The flag is polled every 100 ms, so with timeout 3000 the direct
                            // proceed fires between about 3000 and 3100 ms after the start.
                            sleep(100)
                        } catch (ex: InterruptedException) {
                            ex.printStackTrace()
                        }
                    }
                }
            }.start()

            // The request is made for the publisher id kept in the string resources, and its
            // answer arrives through the listener below.
            ConsentInformation.getInstance(this).requestConsentInfoUpdate(
                arrayOf(getString(R.string.ADMOB_PUBLISHER_ID)),
                object : ConsentInfoUpdateListener {
                    override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                        if (finished.compareAndSet(false, true)) {
                            val consentInformation = ConsentInformation.getInstance(applicationContext)
                            // Outside the EEA, eeaCitizen is set to stateDone, so the entry check
                            // fails on every later call and the flow is skipped.
                            if (consentInformation.isRequestLocationInEeaOrUnknown) {
                                // Marking the user pending keeps the entry condition true on later
                                // calls while personalize stays undecided.
                                settings.eeaCitizen.value = settings.statePending
                                // Maps the library status onto stored values: UNKNOWN keeps
                                // personalize undecided, NON_PERSONALIZED stores
                                // stateNonPersonalized and PERSONALIZED stores statePersonalized.
                                settings.personalize.value = when (consentStatus) {
                                    ConsentStatus.UNKNOWN -> settings.stateUnknown
                                    ConsentStatus.NON_PERSONALIZED -> settings.stateNonPersonalized
                                    ConsentStatus.PERSONALIZED -> settings.statePersonalized
                                }
                                // The form is only needed when the library has no stored answer; a
                                // known status was already saved above, so the app proceeds
                                // directly.
                                if (consentStatus == ConsentStatus.UNKNOWN) {
                                    container?.removeAllViews()
                                    container?.addView(buildConsentLayout(
                                            onYes = {
                                                settings.personalize.value = settings.statePersonalized
                                                onAskingProceed()
                                            },
                                            onNo = {
                                                settings.personalize.value = settings.stateNonPersonalized
                                                onAskingProceed()
                                            }
                                    ))
                                } else {
                                    onDirectProceed()
                                }
                            } else {
                                settings.eeaCitizen.value = settings.stateDone
                                onDirectProceed()
                            }
                        }
                    }

                    override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                        if (finished.compareAndSet(false, true)) {
                            // Re-evaluates the entry condition against the current stored values,
                            // so that the user can still be asked even though the library gave no
                            // answer.
                            val modifiedDialog = settings.personalize.value == settings.stateUnknown &&
                                    (settings.eeaCitizen.value == settings.initialStatus || settings.eeaCitizen.value == settings.statePending)
                            // If the activity is destroyed or finishing, nothing is added and
                            // neither callback runs.
                            if (!isActivityClosed()) {
                                if (modifiedDialog) {
                                    container?.removeAllViews()
                                    container?.addView(buildConsentLayout(
                                        onYes = {
                                            settings.personalize.value = settings.statePersonalized
                                            onAskingProceed()
                                        },
                                        onNo = {
                                            settings.personalize.value = settings.stateNonPersonalized
                                            onAskingProceed()
                                        }
                                    ))
                                } else {
                                    onDirectProceed()
                                }
                            }
                        }
                    }
                })
        } else {
            onDirectProceed()
        }
    }

    /**
     * Used by the failure path so that no views are added to a closing activity.
     */
    private fun isActivityClosed(): Boolean {
        return activity.isDestroyed || activity.isFinishing
    }

    /**
     * Set at the start of buildConsentLayout and read by scaleToScreen, so every scaleToScreen
     * call must come after they are assigned.
     */
    private var screenHeight: Float = 0f
    private var screenWidth: Float = 0f

    private fun buildConsentLayout(onYes: () -> Unit, onNo: () -> Unit): RelativeLayout {
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        // The card measures 300 by 460 design units and is centred in the backdrop that is
        // returned at the end.
        val dialogLayout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(300f).toInt(),
                    scaleToScreen(460f).toInt()).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            background = GradientDrawable().apply {
                cornerRadius = scaleToScreen(10f)
                setColor(Color.parseColor("#fafafa"))
            }
        }

        val mainText = TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(267f).toInt(),
                    RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = scaleToScreen(25f).toInt()
            }
            // The span at 19 to 31 covers "Google AdMob": "Dear user!" is 10 characters, the two
            // newlines bring it to 12, and "We use " ends at 19.
            val text = SpannableString("Dear user!\n\nWe use Google AdMob to show ads. These ads support our work and enable further development of this app. In line with the European General Data Protection Regulation (GDPR), we need your consent to serve ads tailored to you.\nCan your data be used to show ads customized for you?").apply {
                setSpan(object : ClickableSpan() {
                    override fun onClick(v: View) {
                        // Opens an external help page through openLink, which does nothing when no
                        // app can handle it.
                        this@ConsentDialog.openLink(this@ConsentDialog, "https://support.google.com/admob/answer/6128543?hl=en")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#474cae")
                    }
                }, 19, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            // styleText sets the text to an empty string, so the spannable text must be assigned
            // after this call or it would be wiped.
            styleText(this, scaleToScreen(15f), Color.parseColor("#444444"), "", Gravity.START, false)
            setText(text)
            // Without LinkMovementMethod the ClickableSpan would not receive taps.
            movementMethod = LinkMovementMethod.getInstance()
            // A generated id is needed because the Yes button is positioned BELOW this view by id.
            id = View.generateViewId()
        }
        dialogLayout.addView(mainText)

        val yesButton = Button(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(270f).toInt(),
                    scaleToScreen(60f).toInt()).apply {
                addRule(RelativeLayout.BELOW, mainText.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = scaleToScreen(15f).toInt()
            }
            styleText(this, scaleToScreen(21f), Color.parseColor("#ffffff"), "YES, I AGREE", Gravity.CENTER, true)
            background = GradientDrawable().apply {
                cornerRadius = scaleToScreen(8f)
                setColor(Color.parseColor("#3cb879"))
            }
            setPadding(0, 0, 0, 0)
            id = View.generateViewId()
        }
        dialogLayout.addView(yesButton)
        // ALIGN_BOTTOM places this caption over the lower part of the Yes button, inside its green
        // background.
        dialogLayout.addView(TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(267f).toInt(),
                    RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, yesButton.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                bottomMargin = scaleToScreen(3f).toInt()
            }
            styleText(this, scaleToScreen(14f), Color.parseColor("#AAffffff"), "(ads will be interesting)", Gravity.CENTER, false)
        })

        val noButton = Button(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(150f).toInt(),
                    scaleToScreen(25f).toInt()).apply {
                addRule(RelativeLayout.BELOW, yesButton.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = scaleToScreen(15f).toInt()
            }
            styleText(this, scaleToScreen(14f), Color.parseColor("#444444"), "NO, THANK YOU", Gravity.CENTER, true)
            background = GradientDrawable().apply {
                cornerRadius = scaleToScreen(8f)
                setColor(Color.parseColor("#00ffffff"))
            }
            setPadding(0, 0, 0, 0)
            id = View.generateViewId()
        }
        dialogLayout.addView(noButton)
        dialogLayout.addView(TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(267f).toInt(),
                    RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, noButton.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // The negative margin pushes the caption's bottom edge past the No button's
                // bottom, so the caption sits just beneath the button.
                bottomMargin = scaleToScreen(-12f).toInt()
            }
            styleText(this, scaleToScreen(14f), Color.parseColor("#88000000"), "(ads will be random and boring)", Gravity.CENTER, false)
        })
        dialogLayout.addView(TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                    scaleToScreen(267f).toInt(),
                    RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.BELOW, noButton.id)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                topMargin = scaleToScreen(33f).toInt()
                bottomMargin = scaleToScreen(20f).toInt()
            }
            // The span at 70 to 97 covers the closing "Learn how your data is used", which runs
            // from right after "app. " to the end of the string.
            val text = SpannableString("You can always change this answer from \"Info\" section within the app. Learn how your data is used").apply {
                setSpan(object : ClickableSpan() {
                    override fun onClick(v: View) {
                        // The target comes from the PrivacyPolicy string resource.
                        val data = this@ConsentDialog.getString(R.string.PrivacyPolicy)
                        this@ConsentDialog.openLink(this@ConsentDialog, data)
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        super.updateDrawState(ds)
                        ds.color = Color.parseColor("#474cae")
                    }
                }, 70, 97, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            styleText(this, scaleToScreen(13f), Color.parseColor("#88000000"), "", Gravity.START, false)
            setText(text)
            movementMethod = LinkMovementMethod.getInstance()
        })

        // Writes personalize through a fresh AdSettings lookup, tells the consent library
        // PERSONALIZED, then runs onYes, which stores the same value on the settings field and
        // calls onAskingProceed.
        yesButton.setOnClickListener(object: DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                AdSettings.getValue(applicationContext).personalize.value = settings.statePersonalized
                val consentInformation = ConsentInformation.getInstance(this@ConsentDialog)
                consentInformation.consentStatus = ConsentStatus.PERSONALIZED
                onYes()
            }
        })

        noButton.setOnClickListener(object: DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                // Stored here, and again by the onNo callback on the settings object taken at
                // construction.
                AdSettings.getValue(applicationContext).personalize.value = settings.stateNonPersonalized;
                val consentInformation = ConsentInformation.getInstance(this@ConsentDialog)
                consentInformation.consentStatus = ConsentStatus.NON_PERSONALIZED
                onNo()
            }
        })

        // A full-screen grey backdrop holds the centred card, and this backdrop is what gets added
        // to the container.
        return RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.parseColor("#D0D0D0"))
            addView(dialogLayout)
        }
    }

    private fun openLink(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // The resolveActivity check skips the start when no app handles VIEW for the URL, so no
        // ActivityNotFoundException is raised.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun styleText(textView: TextView, textSize: Float, textColor: Int, text: String, gravity: Int, bold: Boolean) {
        val typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        // Sizes are given in raw pixels because scaleToScreen already returns pixel values.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.text = text
        textView.setTextColor(textColor)
        textView.gravity = gravity
        textView.typeface = typeface
    }

    // Scales a design size by the screen height, shrinking it on screens taller than the reference aspect ratio
    private fun scaleToScreen(mm: Float): Float {
        // The result is the design size times 0.001458333 times the screen height. For 1080 by
        // 1920, the ratio is 1.78, so 300 becomes 840 px. For 1080 by 2400, the ratio is 2.22, so
        // 1050 is multiplied by 0.834 and gives about 876 px.
        return if (screenHeight / screenWidth <= 2.056f)
            (mm * 0.001458333f * screenHeight)
        else
            (mm * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth))
    }

}
