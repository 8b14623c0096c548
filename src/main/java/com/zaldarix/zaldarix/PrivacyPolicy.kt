/*
 * Shows the personalized-ads consent screen: the root from R.layout.privacy is sized, then every
 * child view is created in code and stacked top to bottom with RelativeLayout BELOW rules on
 * generated ids. All pixel sizes come from scaleDp, which reads the display size cached at the
 * start of buildContent, so that caching must come first. Accept and decline write the same choice
 * to AdSettings and to the consent SDK's ConsentInformation and then finish. The footer's Reset
 * link goes through ConsentResetSpan, which returns both to unknown after confirmation.
 */
package com.zaldarix.zaldarix

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

@Suppress("DEPRECATION")
class PrivacyPolicy : Activity() {
    /**
     * Display size in pixels, set in buildContent and read by every scaleDp call.
     */
    private var screenHeight = 0f
    private var screenWidth = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacy)
        buildContent()
    }

    // Instance state is intentionally not saved.
    override fun onSaveInstanceState(outState: Bundle) {
    }

    private fun buildContent() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        screenHeight = metrics.heightPixels.toFloat()
        screenWidth = metrics.widthPixels.toFloat()

        val root = findViewById<RelativeLayout>(R.id.policy_layout)
        val rootParams = root.layoutParams as ViewGroup.LayoutParams
        rootParams.height = scaleDp(500f).toInt()
        // Wider than tall gets a fixed scaled width; otherwise the root takes 90% of the display
        // width, e.g. 1080 px gives 972 px.
        rootParams.width = if (metrics.widthPixels > screenHeight) {
            scaleDp(450f).toInt()
        } else {
            (metrics.widthPixels.toFloat() * 0.9f).toInt()
        }
        root.layoutParams = rootParams

        // The header's close action finishes the activity, and its id anchors the body text below
        // it.
        val header = HeaderBuilder(this).buildHeader(root, "Personalized ads") {
            finish()
        }

        val bodyText = TextView(this)
        val bodyParams = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        bodyParams.addRule(RelativeLayout.BELOW, header.id)
        bodyParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        bodyParams.topMargin = scaleDp(25f).toInt()
        bodyText.layoutParams = bodyParams

        val bodyMessage = "Dear user!\n\n" +
                "We use Google AdMob to show ads. These ads support our work and enable further development of this app. " +
                "In line with the European General Data Protection Regulation (GDPR), we need your consent to serve ads tailored to you.\n" +
                "Can your data be used to show ads customized for you?"
        val span = SpannableString(bodyMessage)
        // Offsets 19 to 31, end exclusive, cover "Google AdMob": the greeting and two newlines
        // fill 0 to 11 and "We use " ends at 18, so changing the message means recomputing them.
        span.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    openUrl(this@PrivacyPolicy, "https://support.google.com/admob/answer/6128543?hl=en")
                }

                override fun updateDrawState(ds: TextPaint) {
                    // super applies ClickableSpan's default underline and link color; the color is
                    // then replaced, keeping the underline.
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#474cae")
                }
            },
            19,
            31,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // applyTextStyle also sets the text, so the spannable must be assigned after this call or
        // it would be overwritten.
        applyTextStyle(bodyText, scaleDp(15f), Color.parseColor("#444444"), "", Gravity.START, false)
        bodyText.text = span
        // LinkMovementMethod is what routes taps on this TextView to its ClickableSpan.
        bodyText.movementMethod = LinkMovementMethod.getInstance()
        bodyText.id = View.generateViewId()
        root.addView(bodyText)

        val acceptButton = Button(this)
        val acceptParams = RelativeLayout.LayoutParams(scaleDp(270f).toInt(), scaleDp(60f).toInt())
        acceptParams.addRule(RelativeLayout.BELOW, bodyText.id)
        acceptParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        acceptParams.topMargin = scaleDp(15f).toInt()
        applyTextStyle(acceptButton, scaleDp(21f), Color.parseColor("#ffffff"), "YES, I AGREE", Gravity.CENTER, true)
        acceptButton.layoutParams = acceptParams

        val acceptDrawable = GradientDrawable()
        acceptDrawable.cornerRadius = scaleDp(8f)
        acceptDrawable.setColor(Color.parseColor("#3cb879"))
        acceptButton.background = acceptDrawable
        acceptButton.setPadding(0, 0, 0, 0)
        acceptButton.id = View.generateViewId()
        root.addView(acceptButton)
        // Accept writes the personalized state to both AdSettings and the consent SDK so the two
        // agree, shows a toast and finishes.
        acceptButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(view: View) {
                animatePress(view)
                val settings = AdSettings.getValue(applicationContext)
                settings.personalize.value = settings.statePersonalized
                val consentInfo = ConsentInformation.getInstance(this@PrivacyPolicy)
                consentInfo.setConsentStatus(ConsentStatus.PERSONALIZED)
                Toast.makeText(baseContext, "Thank you for your choice", Toast.LENGTH_SHORT).show()
                finish()
            }
        })

        val yesCaption = TextView(this)
        val yesCaptionParams = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // Aligned to the accept button's bottom and lifted by a small margin, the caption sits
        // over the button's lower part; being added after the button, it draws on top of it.
        yesCaptionParams.addRule(RelativeLayout.ALIGN_BOTTOM, acceptButton.id)
        yesCaptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        yesCaptionParams.bottomMargin = scaleDp(3f).toInt()
        yesCaption.layoutParams = yesCaptionParams
        applyTextStyle(yesCaption, scaleDp(14f), Color.parseColor("#AAffffff"), "(ads may interest you)", Gravity.CENTER, false)
        root.addView(yesCaption)

        val declineButton = Button(this)
        val declineParams = RelativeLayout.LayoutParams(scaleDp(150f).toInt(), scaleDp(25f).toInt())
        declineParams.addRule(RelativeLayout.BELOW, acceptButton.id)
        declineParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        declineParams.topMargin = scaleDp(15f).toInt()
        applyTextStyle(declineButton, scaleDp(14f), Color.parseColor("#444444"), "NO, THANK YOU", Gravity.CENTER, true)
        declineButton.layoutParams = declineParams

        val declineDrawable = GradientDrawable()
        declineDrawable.cornerRadius = scaleDp(8f)
        // Zero alpha leaves the decline button without a visible fill, so only its text shows.
        declineDrawable.setColor(Color.parseColor("#00ffffff"))
        declineButton.background = declineDrawable
        declineButton.setPadding(0, 0, 0, 0)
        declineButton.id = View.generateViewId()
        root.addView(declineButton)
        // Decline mirrors accept with the non-personalized state, but shows no toast.
        declineButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(view: View) {
                animatePress(view)
                val settings = AdSettings.getValue(applicationContext)
                settings.personalize.value = settings.stateNonPersonalized
                val consentInfo = ConsentInformation.getInstance(this@PrivacyPolicy)
                consentInfo.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                finish()
            }
        })

        val noCaption = TextView(this)
        val noCaptionParams = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        noCaptionParams.addRule(RelativeLayout.ALIGN_BOTTOM, declineButton.id)
        noCaptionParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        // A negative bottom margin with ALIGN_BOTTOM pushes the caption's bottom edge below the
        // decline button's, so it hangs just under the button.
        noCaptionParams.bottomMargin = scaleDp(-12f).toInt()
        noCaption.layoutParams = noCaptionParams
        applyTextStyle(noCaption, scaleDp(14f), Color.parseColor("#88000000"), "(ads will be random and boring)", Gravity.CENTER, false)
        root.addView(noCaption)

        val footerText = TextView(this)
        // Offsets 8 to 13 cover "Reset", after the eight characters of "You can ", and get
        // ConsentResetSpan; offsets 46 to 73 cover "Learn how your data is used" up to the
        // string's end at length 73 and open the address from R.string.PrivacyPolicy.
        val footerMessage = SpannableString("You can Reset the answer to an unknown value. Learn how your data is used")
        footerMessage.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val policyUrl = getString(R.string.PrivacyPolicy)
                    openUrl(this@PrivacyPolicy, policyUrl)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#474cae")
                }
            },
            46,
            73,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        footerMessage.setSpan(
            ConsentResetSpan(this),
            8,
            13,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val footerParams = RelativeLayout.LayoutParams(scaleDp(267f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        footerParams.addRule(RelativeLayout.BELOW, declineButton.id)
        footerParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        footerParams.topMargin = scaleDp(33f).toInt()
        footerText.layoutParams = footerParams
        applyTextStyle(footerText, scaleDp(13f), Color.parseColor("#88000000"), "", Gravity.START, false)
        footerText.text = footerMessage
        footerText.movementMethod = LinkMovementMethod.getInstance()
        root.addView(footerText)
    }

    /**
     * Returns without doing anything when no app can handle ACTION_VIEW, since startActivity would
     * otherwise throw ActivityNotFoundException.
     */
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (intent.resolveActivity(context.packageManager) == null) {
            return
        }
        context.startActivity(intent)
    }

    /**
     * Press feedback: the view jumps to 75% scale, then 50 ms later back to full size; zero
     * durations mean no in-between frames, and playSequentially starts the second set only after
     * the first ends.
     */
    private fun animatePress(view: View) {
        view.clearAnimation()
        val sequence = AnimatorSet()
        val down = AnimatorSet()
        val up = AnimatorSet()
        down.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 0.75f),
            ObjectAnimator.ofFloat(view, "scaleY", 0.75f)
        )
        down.duration = 0
        up.playTogether(
            ObjectAnimator.ofFloat(view, "scaleX", 1f),
            ObjectAnimator.ofFloat(view, "scaleY", 1f)
        )
        up.duration = 0
        up.startDelay = 50
        sequence.playSequentially(down, up)
        sequence.start()
    }

    /**
     * textSize is applied as raw pixels (COMPLEX_UNIT_PX) because callers already pass scaleDp
     * results; bold picks the bold sans-serif face.
     */
    private fun applyTextStyle(
        textView: TextView,
        textSize: Float,
        color: Int,
        text: String,
        gravity: Int,
        bold: Boolean
    ) {
        val fontFamily = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        textView.text = text
        textView.setTextColor(color)
        textView.gravity = gravity
        textView.typeface = fontFamily
    }

    /**
     * The factor grows with display height: up to aspect ratio 2.056 it is 0.001458333 × height,
     * e.g. 1920 px gives 2.8, so 500 becomes 1400 px. Taller screens are damped by (3.056 −
     * ratio), which is 1 at 2.056, so both branches meet there; 2400×1080 has ratio 2.222 and
     * factor 3.5 × 0.834 ≈ 2.92.
     */
    private fun scaleDp(value: Float): Float {
        val ratio = screenHeight / screenWidth
        var scale = 1f
        if (ratio <= 2.056f) {
            scale *= 0.001458333f * screenHeight
        } else {
            scale *= 0.001458333f * screenHeight * (3.056f - ratio)
        }
        return value * scale
    }
}
