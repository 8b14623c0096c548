/*
 * Builds the splash screen as a full-screen RelativeLayout: two centered circles, a progress ring
 * over the inner one, a logo inside it and a text line under the outer one. LayoutBuilder makes
 * the views, and each rule array holds rule and anchor-id pairs, with 0 where no anchor is needed.
 * Later views anchor on the circles' ids, so the circles must be created first. Pixel sizes come
 * from the same height-based dpToPx as the ad banner.
 */
package com.zaldarix.zaldarix

import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout

internal class SplashContext(context: Context) : ContextWrapper(context) {
    private val layoutHelper = LayoutBuilder(this)
    private val screenHeight: Float = resources.displayMetrics.heightPixels.toFloat()
    private val screenWidth: Float = resources.displayMetrics.widthPixels.toFloat()

    fun buildSplashLayout(): RelativeLayout {
        return RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            // logo circle
            val logoBackView = layoutHelper.createView(
                layoutHelper.iconType,
                this,
                sizeDp = 300f,
                rules = intArrayOf(
                    layoutHelper.ruleCenterVertical,
                    0,
                    layoutHelper.ruleCenterHorizontal,
                    0
                ),
                backImg = "",
                onClick = {}
            )

            // A 150 dp radius is half the 300 dp circle, so the radial fade between the two colors
            // runs from the center to the edge.
            val logoGradDrawable = GradientDrawable()
            logoGradDrawable.shape = GradientDrawable.OVAL
            logoGradDrawable.setGradientCenter(0.5f, 0.5f)
            logoGradDrawable.gradientRadius = dpToPx(150f)
            logoGradDrawable.gradientType = GradientDrawable.RADIAL_GRADIENT
            logoGradDrawable.colors = intArrayOf(0xaabbbbbb.toInt(), 0xffffffff.toInt())
            logoBackView.background = logoGradDrawable

            val logoBackView2 = layoutHelper.createView(
                layoutHelper.iconType,
                this,
                sizeDp = 190f,
                rules = intArrayOf(
                    layoutHelper.ruleCenterVertical,
                    0,
                    layoutHelper.ruleCenterHorizontal,
                    0
                ),
                backImg = "",
                onClick = {}
            )

            val logoGradDrawable2 = GradientDrawable()
            logoGradDrawable2.shape = GradientDrawable.OVAL
            logoGradDrawable2.setGradientCenter(0.5f, 0.5f)
            logoGradDrawable2.gradientRadius = dpToPx(150f)
            logoGradDrawable2.gradientType = GradientDrawable.RADIAL_GRADIENT
            // setColor gives a solid fill, so this 190 dp circle is a flat disc in the middle of
            // the outer gradient circle.
            logoGradDrawable2.setColor(0xffffffff.toInt())
            logoBackView2.background = logoGradDrawable2

            // The ring has the same 190 dp size and shares the inner circle's start and bottom
            // edges, so it covers that circle exactly.
            addView(ProgressRing(this@SplashContext).apply {
                layoutParams = RelativeLayout.LayoutParams(
                    dpToPx(190f).toInt(),
                    dpToPx(190f).toInt()
                ).apply {
                    addRule(RelativeLayout.ALIGN_START, logoBackView2.id)
                    addRule(RelativeLayout.ALIGN_BOTTOM, logoBackView2.id)
                }

                color = "#f05564"
                barWidth = dpToPx(1.8f)
                id = View.generateViewId()

                initPaints()
            })

            // logo
            layoutHelper.createView(
                layoutHelper.iconType,
                this,
                widthDp = 72.24f,
                heightDp = 140f,
                topMarginDp = 65f,
                bottomMarginDp = 27f,
                rules = intArrayOf(
                    layoutHelper.ruleAlignStart,
                    logoBackView2.id,
                    layoutHelper.ruleAlignBottom,
                    logoBackView2.id
                ),
                backImg = "drawables/logo.png",
                onClick = {}
            )

            // The text is anchored below the outer circle, so it sits under the whole logo group.
            val textStr = getString(R.string.Logo)

            // text
            layoutHelper.createView(
                layoutHelper.textType,
                this,
                width = RelativeLayout.LayoutParams.WRAP_CONTENT,
                height = RelativeLayout.LayoutParams.WRAP_CONTENT,
                topMarginDp = 65f,
                bottomMarginDp = 27f,
                rules = intArrayOf(
                    layoutHelper.ruleBelow,
                    logoBackView.id,
                    layoutHelper.ruleCenterHorizontal,
                    0
                ),
                backImg = "",
                text = textStr,
                textSizeDp = 23f,
                textColor = "#C7C7C6",
                onClick = {}
            )
        }
    }

    /**
     * Splash sizes follow screen height, not density: at 1080×1920 the 190 dp ring comes to 532 px
     * square.
     */
    private fun dpToPx(dp: Float): Float {
        return if (screenHeight / screenWidth <= 2.056f) {
            dp * 0.001458333f * screenHeight
        } else {
            dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
        }
    }
}
