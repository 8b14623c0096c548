/*
 * An info screen that sizes a panel to the display and fills it with a header, a paragraph with
 * tappable phrases, and Rate and Share buttons. onCreate stores the display's pixel size in two
 * fields before calling setL, because every size that setL computes goes through scaleDp, which
 * reads those fields. Tapped phrases open web pages through openUrl or start the PrivacyPolicy
 * activity. The buttons launch a share chooser or the store listing. On API 23 and later the
 * buttons get a ripple foreground; on older devices FadeOut plays a short fade instead.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

class InfoGeneral : Activity() {

    // Only use ripple when API >= 23
    private val useRipple: Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    // Screen width and height in pixels
    private var screenHeight: Float = 0f
    /**
     * Both are zero until onCreate sets them, so scaleDp gives meaningful sizes only after that
     * point.
     */
    private var screenWidth: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.infogeneral)

        // Detect device's screen dimensions
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        // These are raw pixels for the current orientation, so a width greater than the height
        // means landscape.
        screenWidth = resources.displayMetrics.widthPixels.toFloat()

        // Set layout - calculate scale
        setL()
    }

    /**
     * The lint suppression covers the foreground setter, which runs only when useRipple is true.
     */
    @SuppressLint("NewApi")
    private fun setL() {
        var mainLayoutParams: ViewGroup.LayoutParams

        mainLayoutParams = findViewById<RelativeLayout>(R.id.infoGeneralLayout).layoutParams
        // In landscape the width is scaleDp(600), for example 945 px on a 1920x1080 screen; in
        // portrait it is 90% of the width, for example 972 px on a 1080-wide screen.
        mainLayoutParams.height = scaleDp(320f).toInt()
        mainLayoutParams.width = if (screenWidth > screenHeight) scaleDp(600f).toInt() else (0.9f * screenWidth).toInt()

        // The modified params are assigned back so the layout picks up the new size.
        findViewById<RelativeLayout>(R.id.infoGeneralLayout).layoutParams = mainLayoutParams
        val mainLayout = findViewById<RelativeLayout>(R.id.infoGeneralLayout)

        // Add Header
        val header = HeaderBuilder(this).buildHeader(mainLayout, "Info") {  finish() }
        var relativeLayoutParams: RelativeLayout.LayoutParams

        // This container holds the text and buttons, and it is anchored below the header by that
        // view's id.
        var relativeLayout = RelativeLayout(this)
        relativeLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        relativeLayoutParams.addRule(RelativeLayout.BELOW, header.id)
        relativeLayout.layoutParams = relativeLayoutParams
        relativeLayout.id = View.generateViewId()
        mainLayout.addView(relativeLayout)

        // The same eeaCitizen check controls both the optional sentence and its span, so the text
        // and the link stay in step.
        val adSettings = AdSettings.getValue(applicationContext)

        // Span offsets below depend on the exact length of this text
        val s = "Copyright 2020 © Lumora." + "\n" +
                "Thank you for using our products." + "\n\n" +
                "By using this app you agree to our Privacy Policy and Terms and Conditions. " +
                (if (adSettings.eeaCitizen.value != adSettings.stateDone) "Check also your Personalized Ads settings." else "") +
                "\n\n" +
                "If you enjoy this app please consider " + "rating it with 5⭐ and sharing it with your friends."

        // Span offsets are UTF-16 indices into s, and "©" counts as a single character.
        val ss = SpannableString(s)

        // Linking urls
        val clickPrivacyPolicy: ClickableSpan = object: ClickableSpan() {
            override fun onClick(view: View) {
                openUrl(this@InfoGeneral, getString(R.string.PrivacyPolicy))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }
        // The first line is 24 characters plus a newline, the second is 33 plus two newlines, so
        // "By using" starts at 60. "Privacy Policy" starts 35 characters later at 95, and its 14
        // characters end exclusively at 109.
        ss.setSpan(clickPrivacyPolicy, 95, 109, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickTerms: ClickableSpan = object: ClickableSpan() {
            override fun onClick(view: View) {
                openUrl(this@InfoGeneral, getString(R.string.Terms))
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = Color.parseColor("#474cae")
            }
        }
        // " and " moves the start to 114, and "Terms and Conditions" runs 20 characters to 134.
        ss.setSpan(clickTerms, 114, 134, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Linking activities
        if (adSettings.eeaCitizen.value != adSettings.stateDone) {
            val clickAdSettings: ClickableSpan = object: ClickableSpan() {
                override fun onClick(view: View) {
                    val PrivacyPolicyIntent = Intent(baseContext, PrivacyPolicy::class.java)
                    // CLEAR_TOP reuses an existing PrivacyPolicy in the task and clears the
                    // activities above it, instead of stacking a new copy.
                    PrivacyPolicyIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(PrivacyPolicyIntent)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = Color.parseColor("#474cae")
                }
            }
            // The sentence begins at 136, after ". ", and "Personalized Ads" starts 16 characters
            // into it at 152 and runs 16 characters to 168.
            ss.setSpan(clickAdSettings, 152, 168, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }


        val text = TextView(this)
        var layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.marginStart = scaleDp(9f).toInt()
        layoutParams.marginEnd = scaleDp(9f).toInt()
        layoutParams.topMargin = scaleDp(25f).toInt()
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        text.layoutParams = layoutParams
        text.id = View.generateViewId()
        // The empty content passed here is replaced at once by the spanned text below; styleText
        // is reused only for size, colour, gravity and font.
        styleText(
            text,
            scaleDp(15f),
            Color.parseColor("#7d7d7d"), ""
        )
        text.text = ss
        // Without LinkMovementMethod the ClickableSpans are drawn but never receive taps.
        text.movementMethod = LinkMovementMethod.getInstance()
        relativeLayout.addView(text)

        // Empty view for centering
        val centerButton = TextView(this)
        // This 1x1 view is centred so it can serve as an anchor: Rate sits at its start and Share
        // at its end, and each keeps a 5-unit margin. Together they look centred as a pair.
        layoutParams = RelativeLayout.LayoutParams(1, 1)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        centerButton.layoutParams = layoutParams
        centerButton.id = View.generateViewId()
        relativeLayout.addView(centerButton)

        val rateButton = Button(this)
        layoutParams = RelativeLayout.LayoutParams(scaleDp(135f).toInt(), scaleDp(43f).toInt())
        layoutParams.addRule(RelativeLayout.BELOW, text.id)
        layoutParams.addRule(RelativeLayout.START_OF, centerButton.id)
        layoutParams.topMargin = scaleDp(20f).toInt()
        layoutParams.marginEnd = scaleDp(5f).toInt()
        styleText(
            rateButton,
            scaleDp(18f),
            Color.parseColor("#7d7d7d"), "⭐ Rate ⭐"
        )
        // Turns off the button's default all-caps styling so the labels keep their mixed case.
        rateButton.isAllCaps = false
        rateButton.layoutParams = layoutParams
        rateButton.setBackgroundResource(R.drawable.buttons_back)
        // Zero padding lets the 18-unit label fit inside the 43-unit button height.
        rateButton.setPadding(0, 0, 0, 0)
        rateButton.id = View.generateViewId()
        relativeLayout.addView(rateButton)

        val shareButton = Button(this)
        layoutParams = RelativeLayout.LayoutParams(scaleDp(135f).toInt(), scaleDp(43f).toInt())
        layoutParams.addRule(RelativeLayout.BELOW, text.id)
        layoutParams.addRule(RelativeLayout.END_OF, centerButton.id)
        layoutParams.topMargin = scaleDp(20f).toInt()
        layoutParams.marginStart = scaleDp(5f).toInt()
        styleText(
            shareButton,
            scaleDp(18f),
            Color.parseColor("#7d7d7d"), "Share"
        )
        shareButton.isAllCaps = false
        shareButton.layoutParams = layoutParams
        shareButton.setBackgroundResource(R.drawable.buttons_back)
        shareButton.setPadding(0, 0, 0, 0)
        shareButton.id = View.generateViewId()
        relativeLayout.addView(shareButton)


        // Button Listeners
        shareButton.setOnClickListener(object: DebouncedClickListener() {
            // FadeOut runs first, so older devices get feedback before the chooser covers the
            // screen.
            override fun onDebouncedClick(v: View) {
                FadeOut(v)

                // Share
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/plain"
                // The shared text is the store web link, built from this app's package name.
                intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + applicationContext.packageName)
                // The chooser makes the user pick a target app for the plain-text intent.
                startActivity(Intent.createChooser(intent, "Share this app with your friends..."))

            }
        })

        rateButton.setOnClickListener(object: DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                FadeOut(v)

                // Rate this app
                try {
                    // The market: URI needs a store app. If none can handle it, startActivity
                    // throws ActivityNotFoundException and the web link is tried instead.
                    // rateUsClicked is set after either path, whether or not anything opened.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (ANFE: ActivityNotFoundException) {
                    openUrl(this@InfoGeneral, "https://play.google.com/store/apps/details?id=$packageName")
                }

                // User clicked RateUs button
                AdSettings.getValue(applicationContext).rateUsClicked.value = true
            }
        })



        // Set ripple drawable if available
        if (useRipple) {
            // The ripple goes on the foreground so it draws over the buttons_back background
            // without replacing it.
            rateButton.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
            shareButton.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)
        }
    }



    // Open website
    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // If no app resolves the URL, nothing happens, which avoids an ActivityNotFoundException.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun FadeOut(view: View) {
        // Animate on older devices
        if (!useRipple) {
            // A 40 ms fade from opaque to transparent. No fill-after is set, so the view becomes
            // fully visible again when the fade ends.
            val fadeInto = AlphaAnimation(1.0f, 0.0f)
            fadeInto.duration = 40
            view.startAnimation(fadeInto)
        }
    }

    private fun styleText(view: TextView, size: Float, color: Int, content: String) {
        val myTypefaceClassic = Typeface.create("sans-serif", Typeface.NORMAL)
        // The unit is set to pixels because callers pass sizes already converted by scaleDp.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        view.text = content
        view.setTextColor(color)
        view.gravity = Gravity.CENTER
        view.typeface = myTypefaceClassic
    }

    // Scale size of views according to devices' screen dimensions
    private fun scaleDp(dp: Float): Float {
        // Sizes are proportional to screen height. For 1920x1080 the ratio is 1.78, so
        // scaleDp(320) is about 896 px. For screens taller than a 2.056 ratio, the factor 3.056
        // minus the ratio shrinks the result; at 2400x1080 it is 0.834, giving about 934 px. The
        // two branches meet at 2.056, where that factor is 1.
        val result: Float = if (screenHeight / screenWidth <= 2.056f)
            dp * 0.001458333f * screenHeight
        else
            dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        return result

    }
}
