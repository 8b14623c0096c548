/*
 * Shows the galaxy settings panel. It has a row that opens Appearance, two checkbox rows bound to
 * prefs.touch and prefs.jets, and a slider bound to prefs.rotation. The inflated galaxymenu layout
 * is replaced at once by a RelativeLayout built in code. That layout is sized from the screen
 * dimensions, and the header and a container of rows are stacked inside it.
 */
package com.zaldarix.zaldarix

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout

class GalaxyMenu : Activity() {
    private lateinit var buttonFactory: LayoutBuilder
    private lateinit var prefs: AdSettings
    private var screenWidth: Float = 0f
    private var screenHeight: Float = 0f
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.galaxymenu)
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        prefs = AdSettings.getValue(applicationContext)
        buttonFactory = LayoutBuilder(this)
        val mainLayout = RelativeLayout(this)
        mainLayout.setBackgroundColor(Color.parseColor("#fafafa"))
        // Attaching the view to the window gives it layoutParams, which the next step edits; a
        // fresh RelativeLayout has none before this.
        setContentView(mainLayout)
        (mainLayout.layoutParams.apply {
            // A square screen uses the portrait rule here, because the test is strictly
            // greater-than.
            width = if (screenWidth > screenHeight) dpToPx(575f).toInt() else (screenWidth * 0.87f).toInt()
            height = dpToPx(295f).toInt()
        }).also { mainLayout.layoutParams = it }
        val headerLayout = HeaderBuilder(this).buildHeader(mainLayout, "Galaxy Settings") { finish() }
        val buttonsLayout1 = RelativeLayout(this)
        (RelativeLayout.LayoutParams(buttonFactory.matchParent, buttonFactory.wrapContent).apply {
            // Places the rows under the header by its id.
            addRule(RelativeLayout.BELOW, headerLayout.id)
            topMargin = dpToPx(20f).toInt()
        }).also { buttonsLayout1.layoutParams = it }
        buttonsLayout1.id = View.generateViewId()
        mainLayout.addView(buttonsLayout1)
        buttonFactory.addRootPlaceholder(buttonsLayout1)

        buttonFactory.createView(
            buttonFactory.textType,
            buttonsLayout1,
            buttonFactory.rowType,
            text = "Appearance/Position",
            onClick = {
                startActivity(Intent(this@GalaxyMenu, Appearance::class.java))
            }
        )

        // onClick is empty; the row gets prefs.touch directly as its checkState.
        buttonFactory.createView(
            buttonFactory.textType,
            buttonsLayout1,
            buttonFactory.rowCenterType,
            text = "  Touch control",
            checkState = prefs.touch,
            onClick = {}
        )
        buttonFactory.createView(
            buttonFactory.textType,
            buttonsLayout1,
            buttonFactory.rowCenterType,
            text = "  Jets",
            checkState = prefs.jets,
            onClick = {}
        )
        // The rotation value is limited to between 0.1 and 2.0.
        buttonFactory.addRangeSlider(
            buttonsLayout1,
            " Rotation",
            floatArrayOf(0.1f, 2.0f),
            prefs.rotation
        )
    }

    // Scales a size by the screen height, reduced on very tall screens
    private fun dpToPx(dp: Float): Float {
        // On a 2400x1080 landscape screen the ratio is 0.45, so 575 becomes about 905 and 295
        // about 464.
        return if (screenHeight / screenWidth <= 2.056f) dp * 0.001458333f * screenHeight else dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
    }

}
