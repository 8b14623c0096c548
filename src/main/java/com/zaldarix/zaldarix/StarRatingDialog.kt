/*
 * Shows a five-star rating dialog whose flow is a two-state machine held in selectedRating. In
 * state 0, tapping one of the first four stars fills the stars up to it, fades in the Comment and
 * Exit buttons and moves to state 1. Tapping the fifth star instead opens this app's own store
 * listing and dismisses the dialog. In state 1, star taps only show a toast, Comment starts
 * FeedbackEmailSender, and Exit dismisses the dialog and calls totalFinish. The layout is built
 * with LayoutBuilder, and padding is sized by scaleDimen.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide

class StarRatingDialog(base: Context) : ContextWrapper(base) {

    /**
     * Holds the flow's state: 0 until a star is picked, and 1 once one of the first four has been
     * picked. It lives on the instance, so calling show again on the same object starts in
     * whatever state the last call left.
     */
    private var selectedRating = 0
    /**
     * Button codes passed to ratingListener. They sit outside 0..4, so they never collide with
     * star indices.
     */
    private val COMMENT_BUTTON = 10
    private val EXIT_BUTTON = 11
    private val screenWidth = resources.displayMetrics.widthPixels.toFloat()
    private val screenHeight = resources.displayMetrics.heightPixels.toFloat()
    private val supportsRipple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @SuppressLint("NewApi")
    fun show(totalFinish: () -> Unit) {
        val layoutSize =  LayoutBuilder(this)

        val adSettings =  AdSettings.getValue(applicationContext)

        val rootLayout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(layoutSize.wrapContent, layoutSize.wrapContent)
            setBackgroundResource(R.drawable.rateback)
            setPadding(
                scaleDimen(15f).toInt(),
                scaleDimen(15f).toInt(),
                scaleDimen(15f).toInt(),
                scaleDimen(10f).toInt()
            )
        }

        val dialog = Dialog(this, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootLayout)
            // Outside taps are ignored, and the transparent window lets the rateback card be the
            // visible background.
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()

        layoutSize.addRootPlaceholder(rootLayout)

        // Rules are given as pairs of (layout rule, anchor view id)
        val image = layoutSize.createView(
            type = layoutSize.iconType,
            parent = rootLayout,
            sizeDp = 140f,
            topMarginDp = 15f,
            aspectRatio = 1.7f,
            rules = intArrayOf(layoutSize.ruleAlignParentTop, 0, layoutSize.ruleCenterHorizontal, 0),
            backImg = "drawables/star.png",
            onClick = {}
        )

        val ratingText = layoutSize.createView(
            type = layoutSize.textType,
            parent = rootLayout,
            width = layoutSize.matchParent,
            height = layoutSize.wrapContent,
            topMarginDp = 16f,
            aspectRatio = 1.7f,
            rules = intArrayOf(layoutSize.ruleBelow, image.id, layoutSize.ruleCenterHorizontal, 0),
            backImg = "transp",
            text = "How was your experience with us?\n\nPlease support us by giving 5 star rating!",
            textSizeDp = 18.5f,
            textColor = "#117b96",
            gravity = Gravity.CENTER,
            textStyle = Typeface.NORMAL,
            onClick = {}
        ) as TextView

        // A 70 dp row for the stars, placed under the text. Its id anchors the button row.
        val starContainer = layoutSize.addLinearLayout(
            parentRL = rootLayout,
            width = layoutSize.matchParent,
            heightDp = 70f,
            topMarginDp = 15f,
            aspectRatio = 1.7f,
            rules = intArrayOf(layoutSize.ruleBelow, ratingText.id, layoutSize.ruleCenterHorizontal, 0)
        )

        // Five empty stars created in order, so stars[0] is the leftmost and each index is one
        // less than the number of stars it represents.
        val stars = Array(5) { _ ->
            layoutSize.createView(
                type = layoutSize.iconType,
                parentLL = starContainer,
                sizeDp = 60f,
                backImg = "drawables/star_empty.png",
                aspectRatio = 1.7f,
                onClick = {}
            ) as ImageView
        }

        // Swaps a star's picture by loading a PNG from the app's assets through Glide.
        fun setStar(star: View, filled: Boolean) {
            val drawableRes = if (filled) "drawables/star_full.png" else "drawables/star_empty.png"
            Glide.with(applicationContext)
                .load("file:///android_asset/$drawableRes")
                .into(star as ImageView)
        }

        val buttonsContainer = layoutSize.addLinearLayout(
            parentRL = rootLayout,
            width = layoutSize.wrapContent,
            height = layoutSize.wrapContent,
            topMarginDp = 15f,
            aspectRatio = 1.7f,
            rules = intArrayOf(layoutSize.ruleBelow, starContainer.id, layoutSize.ruleCenterHorizontal, 0)
        )

        // Both buttons start INVISIBLE rather than GONE, so the row already holds their space and
        // the dialog does not grow when fadeIn reveals them.
        val commentButton = layoutSize.createView(
            type = layoutSize.textType,
            parentLL = buttonsContainer,
            widthDp = 145f,
            heightDp = 43f,
            aspectRatio = 1.7f,
            text = "Comment",
            textSizeDp = 19f,
            textColor = "#117b96",
            onClick = {}
        ).apply { visibility = View.INVISIBLE }

        val exitButton = layoutSize.createView(
            type = layoutSize.textType,
            parentLL = buttonsContainer,
            widthDp = 145f,
            heightDp = 43f,
            startMarginDp = 15f,
            aspectRatio = 1.7f,
            text = "Exit",
            textSizeDp = 19f,
            textColor = "#117b96",
            onClick = {}
        ).apply { visibility = View.INVISIBLE }

        fun fadeIn(view: View) {
            // Alpha is set to 0 before the view becomes visible, so it never flashes at full
            // opacity before the 500 ms fade-in.
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate().alpha(1f).setDuration(500).start()
        }

        fun fadeOut(view: View) {
            // On API 23 and above the ripple foreground is the feedback, so no fade runs.
            if (!supportsRipple) {
                 view.startAnimation(AlphaAnimation(1.0f, 0.0f).apply { duration = 40 })
                }
        }

        // Receives a star index (0..4) first, then COMMENT_BUTTON or EXIT_BUTTON
        val ratingListener: (Int) -> Unit = { rating ->
            when (selectedRating) {
                // Indices 0 to 3 set rateUsClicked, reveal both buttons and move to state 1. The
                // dialog stays open.
                0 -> when {
                        rating in 0..3 -> {
                            adSettings.rateUsClicked.value = true
                            fadeIn(exitButton)
                            fadeIn(commentButton)
                            selectedRating = 1
                        }
                        // The fifth star sets rateUsClicked, sends the user to this app's own
                        // listing (packageName, not adConfig) and dismisses the dialog.
                        // totalFinish is not called on this path.
                        rating == 4 -> {
                            adSettings.rateUsClicked.value = true
                            try {
                                val intentMarket = Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=$packageName")
                                )
                                intentMarket.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intentMarket)
                            } catch (e: ActivityNotFoundException) {
                                // With no market app, this falls back to the web listing, which
                                // openUrl skips silently if nothing can open it.
                                openUrl(this,"https://play.google.com/store/apps/details?id=$packageName")
                            }
                            dialog.dismiss()
                        }
                    }
                // In state 1 only the two button codes act. Star indices never arrive here because
                // the star handler shows a toast instead.
                1 -> when (rating) {
                    // Comment leaves the dialog open and does not set rateUsClicked, so Exit can
                    // still be pressed afterwards.
                    COMMENT_BUTTON -> FeedbackEmailSender(this).sendFeedback()
                    EXIT_BUTTON -> {
                        adSettings.rateUsClicked.value = true
                        dialog.dismiss()
                        totalFinish()
                    }
                }
            }
        }

        repeat(5) { i ->
            stars[i].setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(v: View) {
                    if (selectedRating == 0) {
                        fadeOut(v)
                        // Tapping index 2 fills stars 0, 1 and 2 and empties 3 and 4. The fifth
                        // star skips this redraw because its branch dismisses the dialog.
                        if (i != 4) repeat(5) { j -> setStar(stars[j], j <= i) }
                        ratingListener(i)
                    } else {
                        // Every star tap after the first lands here, and the state stays
                        // unchanged.
                        Toast.makeText(this@StarRatingDialog, "You have already chosen!", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }

        commentButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                ratingListener(COMMENT_BUTTON)
            }
        })

        exitButton.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                ratingListener(EXIT_BUTTON)
            }
        })

        // Ripple foregrounds go only on the two buttons. Star taps get fadeOut below API 23 and no
        // visual feedback at or above it.
        if (supportsRipple){
            commentButton.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
            exitButton.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
        }
    }

    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        // The same guarded launch as in PromoRateDialog: nothing happens when no activity resolves
        // the URL.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    // Scales a size by the screen height, shrunk on screens taller than maxFactor
    private fun scaleDimen(size: Float, maxFactor: Float = 2.056f): Float {
        // The same formula as PromoRateDialog.scaleDimen. On a 1080x1920 screen the aspect of
        // 1.778 is under 2.056, so factor is 1 and scaleDimen(15f) = 15 × 0.001458333 × 1920 = 42
        // px.
        val aspect = screenHeight / screenWidth
        val factor = if (aspect <= maxFactor) 1f else (1 + maxFactor - aspect)
        return size * 0.001458333f * screenHeight * factor
    }

}
