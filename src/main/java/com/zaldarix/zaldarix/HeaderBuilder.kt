package com.zaldarix.zaldarix

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

/**
 * Builds the header of the settings and info screens: the title, and a close control at the end
 * that calls onClose. The header is added at the top of the parent; its id anchors the content
 * below it.
 */
internal class HeaderBuilder(context: Context) : ContextWrapper(context) {
    /**
     * Taken once at construction; dpToPx scales from the display size, not from any view's size.
     */
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()

    fun buildHeader(parent: RelativeLayout, title: String, onClose: () -> Unit): View {
        val header = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                dpToPx(45f).toInt()
            ).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) }
            setBackgroundColor(Color.parseColor("#117b96"))
            // A generated id, so it cannot clash with the ids in R.
            id = View.generateViewId()
        }

        header.addView(TextView(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply { addRule(RelativeLayout.CENTER_IN_PARENT) }
            styleText(this, dpToPx(20f), title)
        })

        header.addView(TextView(this).apply {
            // The close area is as wide as the header is tall, so it is square.
            layoutParams = RelativeLayout.LayoutParams(
                dpToPx(45f).toInt(),
                RelativeLayout.LayoutParams.MATCH_PARENT
            ).apply { addRule(RelativeLayout.ALIGN_PARENT_END) }
            styleText(this, dpToPx(22f), "✕")
            // Debounced so a quick double tap on the close control calls onClose once.
            setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    onClose()
                }
            })
        })

        // The header already has its parent here; adding the returned view again throws
        // IllegalStateException.
        parent.addView(header)
        return header
    }

    private fun styleText(view: TextView, size: Float, text: String) {
        // Sizes are already in pixels, so the unit is PX.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        view.text = text
        view.setTextColor(Color.WHITE)
        view.gravity = Gravity.CENTER
        view.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
    }

    // Same scaling as the screens that use the header
    private fun dpToPx(dp: Float): Float {
        // Up to a height to width ratio of 2.056 this is dp * 0.001458333 * screenHeight, e.g. 45
        // on a 1920 by 1080 screen gives 126 px. Taller screens also multiply by 3.056 minus the
        // ratio, which is 1 at 2.056, so both branches meet there and sizes shrink as the ratio
        // grows.
        return if (screenHeight / screenWidth <= 2.056f) dp * 0.001458333f * screenHeight else dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
    }
}
