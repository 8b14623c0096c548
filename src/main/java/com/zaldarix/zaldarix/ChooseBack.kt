/*
 * Lets the user choose one of four background images and saves the choice. onCreate reads the
 * stored index from AdSettings and builds four asset paths from a landscape or portrait folder. It
 * then sizes the container and adds a header, plus a row with a preview between two arrow icons,
 * and a Set button. The arrows move backIndex round the list and reload the preview through Glide.
 * Only Set writes the index back to prefs.bgnIndex and raises AdSettings.settingsChanged before
 * finishing.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide

class ChooseBack : Activity() {
    private lateinit var buttonFactory: LayoutBuilder
    private var screenWidth: Float = 0f
    private var screenHeight: Float = 0f
    private lateinit var prefs: AdSettings
    /**
     * Holds exactly four asset paths, filled once in onCreate; backIndex indexes into it.
     */
    private val backgrounds = ArrayList<String>()
    private var backIndex: Int = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.background)

        prefs = AdSettings.getValue(applicationContext)
        backIndex = prefs.bgnIndex.value
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        val isLandscape = screenWidth >= screenHeight
        buttonFactory = LayoutBuilder(this)
        for (i in 0..3) {
            // A square screen counts as landscape, so index 2 there gives "backs/l/2".
            backgrounds.add("backs/" + (if (isLandscape) "l/" else"p/") + i.toString())
        }
        val backgroundLayout = findViewById<RelativeLayout>(R.id.background_layout)
        (backgroundLayout.layoutParams.apply {
            height = dpToPx(if (isLandscape) 365f else 500f).toInt()
            // Portrait width is 87% of the screen width, so a 1080-pixel-wide screen gives 939
            // pixels.
            width = if (isLandscape) dpToPx(600f).toInt() else (screenWidth * .87f).toInt()
        }).also { backgroundLayout.layoutParams = it } //Set the size
        // Closing from the header finishes without saving, so the stored index stays unchanged.
        val header = HeaderBuilder(this).buildHeader(backgroundLayout, "Background") {finish()}
        val arrowLayout = buttonFactory.addLinearLayout(
            backgroundLayout,
            width = buttonFactory.matchParent,
            height = buttonFactory.wrapContent,
            rules = intArrayOf(buttonFactory.ruleBelow, header.id, buttonFactory.ruleCenterHorizontal, 0),
            topMarginDp = 25f)
        val arrowBack = buttonFactory.createView(
            buttonFactory.iconType,
            arrowLayout,
            widthDp = 33f,
            heightDp = 52.8f,
            backImg = "drawables/arrow.png",
            onClick = {}
        ).apply { rotation = 180f }
        val backView = buttonFactory.createView(
            buttonFactory.iconType,
            arrowLayout,
            widthDp = if (isLandscape) 300f else 200f,
            heightDp = if (isLandscape) 200f else 330f,
            startMarginDp = 5f,
            backColor = "#ffffff",
            onClick = {}
        )
        val arrowFore =  buttonFactory.createView(
            buttonFactory.iconType,
            arrowLayout,
            widthDp = 33f,
            heightDp = 52.8f,
            startMarginDp = 5.0f,
            backImg = "drawables/arrow.png",
            onClick = {}
        )
        // The stored bgnIndex must lie between 0 and 3 for this first lookup.
        loadBackground(backView, backgrounds[backIndex])
        arrowBack.setOnClickListener {
            // Wraps backwards: from 0 the index is set to 4, then drops to 3, the last entry.
            if (backIndex == 0) backIndex = backgrounds.size
            backIndex -= 1
            loadBackground(backView, backgrounds[backIndex])
        }
        arrowFore.setOnClickListener {
            backIndex += 1
            // Wraps forwards: from 3 the index reaches 4, equals the size, and returns to 0.
            if (backIndex == backgrounds.size) backIndex = 0
            loadBackground(backView, backgrounds[backIndex])
        }
        // View.foreground exists only from API 23, so older devices get arrows without the ripple.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            arrowBack.foreground = resources.getDrawable(R.drawable.ripple_gray, this.theme)
            arrowFore.foreground = resources.getDrawable(R.drawable.ripple_gray, this.theme)
        }
        buttonFactory.createView(
            buttonFactory.textType,
            backgroundLayout,
            buttonFactory.rowType,
            widthDp = 160f,
            topMarginDp = if (isLandscape) 20f else 30f,
            rules = intArrayOf(buttonFactory.ruleBelow, arrowLayout.id, buttonFactory.ruleCenterHorizontal, 0),
            text = "Set",
            textSizeDp = 20.0f,
            clickable = true,
            onClick = {
                prefs.bgnIndex.value = backIndex
                AdSettings.settingsChanged = true
                finish()
            }
        )
    }

    // Scales a size by the screen height, reduced on very tall screens
    private fun dpToPx(dp: Float): Float {
        // On a 1080x1920 screen the ratio is 1.78, so 500 gives about 1400; on 1080x2400 the ratio
        // is 2.22, so the factor 0.834 cuts 1750 to about 1459.
        return if (screenHeight / screenWidth <= 2.056f) dp * 0.001458333f * screenHeight else dp * 0.001458333f * screenHeight * (3.056f - screenHeight / screenWidth)
    }

    /**
     * The cast requires backView, created with iconType, to be an ImageView.
     */
    private fun loadBackground(view: View, it: String) {
        Glide.with(this)
            .asBitmap()
            .load(AssetPathResolver().resolve(this, it))
            .into(view as ImageView)
    }
}
