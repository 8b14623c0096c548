/*
 * Builds and shows a modal confirmation dialog in code: a message at the top of a RelativeLayout
 * and, below it, a row with a cancel button followed by a confirm button. Every size goes through
 * dpToPx, which scales with the screen height read at construction rather than with display
 * density. Text sizes are then applied as raw pixels. The confirm listener runs the caller's
 * callback and then dismisses the dialog, while the cancel listener only dismisses it.
 */
package com.zaldarix.zaldarix

import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Extends ContextWrapper so that `this` serves as the Context for every view and for the Dialog
 * itself.
 */
internal class ConfirmDialog(base: Context, private val textSize: Float = 20f) : ContextWrapper(base) {
    /**
     * Read once at construction, so a later rotation or resize is not reflected in dpToPx for this
     * instance.
     */
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()


    fun showConfirmDialog(textOfDialog: String,
                          okText: String,
                          cancelText: String,
                          onYesClick: () -> Unit) {

        // Mother Layout
        val motherLayout = RelativeLayout(this)
        motherLayout.setBackgroundColor(Color.parseColor("#fafafa"))
        val padWidth = dpToPx(10f)
        val pad = dpToPx(20f)
        val padBot = dpToPx(15f)
        motherLayout.setPadding(padWidth.toInt(),
                                pad.toInt(),
                                padWidth.toInt(),
                                padBot.toInt())

        // Content Text
        val contentText = TextView(this)
        var lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        contentText.layoutParams = lp
        // The id has to be generated here, before the button row adds its BELOW rule against
        // contentText.id, or that rule would point at no view.
        contentText.id = View.generateViewId()


        // Converted with dpToPx and applied as pixels in styleTextView, so the default 20 becomes
        // 56 px on a 1920 by 1080 screen.
        val txtSize = dpToPx(textSize)
        contentText.styleTextView(the_size = txtSize,
                                       text_color = Color.parseColor("#7d7d7d"),
                                       text_content = textOfDialog,
                                       text_gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
        motherLayout.addView(contentText)


        // Linear layout for the two buttons
        val linear = LinearLayout(this)
        val lLin = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        lLin.addRule(RelativeLayout.BELOW, contentText.id)
        lLin.addRule(RelativeLayout.CENTER_HORIZONTAL)
        val topMarginLinear = dpToPx(35f)
        lLin.topMargin = topMarginLinear.toInt()
        linear.layoutParams = lLin
        linear.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL



        // close dialog
        val noButt = Button(this)
        // Both buttons are dpToPx(120) wide and dpToPx(35) high, and the confirm button adds a
        // dpToPx(16) start margin to separate the two.
        val margNo = dpToPx(120f)
        val margText = dpToPx(18f)
        val marfHeight = dpToPx(35f).toInt()
        noButt.layoutParams = LinearLayout.LayoutParams(margNo.toInt(), marfHeight)
        noButt.setBackgroundResource(R.drawable.buttons_back)
        noButt.id = View.generateViewId()
        // Keeps the caller's label casing instead of the button theme's upper-casing.
        noButt.isAllCaps = false
        noButt.styleTextView(
                the_size = margText,
                text_color = Color.parseColor("#117b96"),
                text_content = cancelText,
                text_gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
        linear.addView(noButt)


        // confirm action
        val yesButt = Button(this)
        val lYesButt = LinearLayout.LayoutParams(margNo.toInt(), marfHeight).apply {
            marginStart = dpToPx(16f).toInt()
        }

        yesButt.layoutParams = lYesButt
        yesButt.setBackgroundResource(R.drawable.buttons_back)
        yesButt.id = View.generateViewId()
        yesButt.isAllCaps = false

        yesButt.styleTextView(the_size = margText,
                              text_color = Color.parseColor("#117b96"),
                              text_content = okText,
                              text_gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL)
        linear.addView(yesButt)

        motherLayout.addView(linear)


        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        // Must be requested before setContentView, because asking for a window feature after
        // content is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(motherLayout)
        // Taps outside no longer close the dialog, but the back key can still cancel it because
        // the dialog stays cancelable.
        dialog.setCanceledOnTouchOutside(false)

        // Transparent window background so only motherLayout's own background shows.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        yesButt.setOnClickListener(ConfirmClickListener(onYesClick, dialog))
        noButt.setOnClickListener(DismissClickListener(dialog))

    }

    /**
     * Runs the callback before dismissing, so if onYesClick throws, the dialog stays on screen.
     */
    private class ConfirmClickListener(
        private val onYesClick: () -> Unit,
        private val dialog: Dialog
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            onYesClick()
            dialog.dismiss()
        }
    }

    private class DismissClickListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }

    // Applies size (in pixels), colour, text, gravity and a sans-serif font
    private fun TextView.styleTextView(the_size: Float,
                                       text_color: Int,
                                       text_content: String,
                                       text_gravity: Int) {
        val sansSerif = Typeface.create("sans-serif", Typeface.NORMAL)
        // COMPLEX_UNIT_PX keeps the platform from scaling the already-converted size a second
        // time.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, the_size)
        text = text_content
        setTextColor(text_color)
        gravity = text_gravity
        typeface = sansSerif
    }

    /**
     * Scales linearly with screen height. For 1920 by 1080 (ratio about 1.78), 20 × 0.001458333 ×
     * 1920 = 56 px. Above a height/width ratio of 2.056, the result is also multiplied by 3.056
     * minus the ratio, which equals 1 exactly at 2.056, so the two branches meet. For 2400 by 1080
     * (ratio 2.222), 20 gives 3.5 × 20 × 0.834 ≈ 58.4 px, so taller screens get less than their
     * height alone would give.
     */
    private fun dpToPx(dp: Float): Float {
        return if (screenHeight/screenWidth <= 2.056f) dp * INITIAL_CONSTANT * screenHeight
        else dp * INITIAL_CONSTANT * screenHeight * (3.056f - screenHeight/screenWidth)
    }

    companion object {
        private const val INITIAL_CONSTANT = 0.001458333f
    }
}
