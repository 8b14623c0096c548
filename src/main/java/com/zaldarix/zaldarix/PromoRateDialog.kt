/*
 * Builds and shows a modal promo dialog in code: a headline, an image read from the app's files
 * directory, and a row of three buttons, laid out through LayoutBuilder inside a RelativeLayout
 * root. adSettings supplies the image size and the promoted package id. Its homeAdsClicked flag is
 * set by "No, thanks", "Check store" and a tap on the image. Every way out ends the same way: the
 * three buttons, the image, a Back-press cancel and a throwing image load all dismiss the dialog
 * first and then call totalFinish.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.DialogInterface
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
import com.bumptech.glide.Glide
import java.io.File

/**
 * Wraps the caller's context, so resources, filesDir, startActivity and the Dialog all use that
 * base context. Screen metrics are read once, at construction.
 */
class PromoRateDialog(base: Context) : ContextWrapper(base) {

    private val screenWidth = resources.displayMetrics.widthPixels.toFloat()
    private val screenHeight = resources.displayMetrics.heightPixels.toFloat()
    /**
     * View.setForeground works on every view only from API 23. Below that, fadeOut gives a short
     * alpha flicker as click feedback instead of a ripple.
     */
    private val supportsRipple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    @SuppressLint("NewApi")
    fun showRateDialog(totalFinish: () -> Unit) {

        val layoutSize =  LayoutBuilder(this)

        // Provides the image size in dp, the target package id and the homeAdsClicked flag that
        // the click handlers write.
        val adSettings =  AdSettings.getValue(applicationContext)

        val rootLayout = RelativeLayout(this).apply {
            layoutParams = RelativeLayout.LayoutParams(layoutSize.wrapContent, layoutSize.wrapContent)
            setBackgroundResource(R.drawable.rateback)
            // Padding in pixels comes from scaleDimen. For example, 10f on a 1080x2400 screen
            // gives about 29 px.
            setPadding(
                scaleDimen(10f).toInt(),
                scaleDimen(15f).toInt(),
                scaleDimen(10f).toInt(),
                scaleDimen(10f).toInt()
            )
        }

        // The transparent window background lets the rateback drawable on rootLayout be the
        // visible card. Outside taps are ignored, but Back still cancels and reaches
        // DismissOnCancelListener.
        val dialog = Dialog(this, android.R.style.Theme_Dialog).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(rootLayout)
            setCanceledOnTouchOutside(false)
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()

        layoutSize.addRootPlaceholder(rootLayout)

        // Rules are given as pairs of (layout rule, anchor view id)
        val headline = layoutSize.createView(
            type = layoutSize.textType,
            parent = rootLayout,
            width = layoutSize.matchParent,
            height = layoutSize.wrapContent,
            startMarginDp = 8f,
            topMarginDp = 20f,
            endMarginDp = 8f,
            rules = intArrayOf(layoutSize.ruleAlignParentTop, 0, layoutSize.ruleCenterHorizontal, 0),
            backImg = "transp",
            text = "Have a look at our last effort",
            textSizeDp = 22f,
            textColor = "#117b96",
            gravity = Gravity.CENTER,
            textStyle = Typeface.BOLD,
            onClick = {}
        )

        // Sized in dp from adConfig and centred under the headline. Its id anchors the button row
        // below it.
        val adImage = layoutSize.createView(
            type = layoutSize.iconType,
            parent = rootLayout,
            widthDp = adSettings.adConfig.width,
            heightDp = adSettings.adConfig.height,
            topMarginDp = 20f,
            rules = intArrayOf(layoutSize.ruleBelow, headline.id, layoutSize.ruleCenterHorizontal, 0),
            backImg = "",
            onClick = {}
        ) as ImageView

        try {
            // Loads picAds.jpg from filesDir with both the memory and disk caches bypassed, so a
            // file replaced between shows is read fresh. If this call throws, the dialog is
            // dismissed and totalFinish runs at once.
            Glide.with(applicationContext)
                .load(File(filesDir.path, "picAds.jpg"))
                .skipMemoryCache(true)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                .into(adImage)
        }catch (e: Exception){
            e.printStackTrace()
            dialog.dismiss()
            totalFinish()
        }
        // A 46 dp row under the image. The three 93 dp buttons are added left to right in call
        // order, and the last two get a 10 dp start margin.
        val buttonsContainer = layoutSize.addLinearLayout(
            parentRL = rootLayout,
            width = layoutSize.matchParent,
            heightDp = 46f,
            topMarginDp = 20f,
            rules = intArrayOf(layoutSize.ruleBelow, adImage.id, layoutSize.ruleCenterHorizontal, 0)
        )

        val button1 = layoutSize.createView(
            type = layoutSize.textType,
            parentLL = buttonsContainer,
            widthDp = 93f,
            heightDp = 44f,
            text = "No, thanks",
            textSizeDp = 15f,
            textColor = "#99117b96",
            textStyle = Typeface.BOLD,
            onClick = {}
        )

        val button2 = layoutSize.createView(
            type = layoutSize.textType,
            parentLL = buttonsContainer,
            widthDp = 93f,
            heightDp = 44f,
            startMarginDp = 10f,
            text = "Later",
            textSizeDp = 15f,
            textColor = "#99117b96",
            textStyle = Typeface.BOLD,
            onClick = {}
        )

        val button3 = layoutSize.createView(
            type = layoutSize.textType,
            parentLL = buttonsContainer,
            widthDp = 93f,
            heightDp = 44f,
            startMarginDp = 10f,
            backImg = "",
            text = "Check store",
            textSizeDp = 15f,
            textColor = "#ffffff",
            textStyle = Typeface.BOLD,
            onClick = {}
        )
        // Replaces the background createView set with the store-button drawable. That is why this
        // button uses white text while the other two use a translucent teal.
        button3.setBackgroundResource(R.drawable.checkstorebutt)

        // "Later" dismisses the dialog and calls totalFinish without setting homeAdsClicked.
        button2.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                dialog.dismiss()
                totalFinish()
            }
        })

        if (supportsRipple){
            button2.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
        }

        // "No, thanks" ends the dialog like "Later" but also sets homeAdsClicked, so the flag
        // alone cannot tell a refusal from a store visit.
        button1.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                adSettings.homeAdsClicked.value = true
                dialog.dismiss()
                totalFinish()
            }
        })

        if (supportsRipple){
            button1.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
        }

        button3.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                adSettings.homeAdsClicked.value = true
                try {
                    val intentMarket = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + adSettings.adConfig.packageApp)
                    )
                    intentMarket.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intentMarket)
                } catch (e: ActivityNotFoundException) {
                    openUrl(
                        this@PromoRateDialog,
                        "https://play.google.com/store/apps/details?id=${adSettings.adConfig.packageApp}"
                    )
                }
                // Runs after either branch, so the dialog closes and the caller continues even
                // when openUrl found nothing to open the link.
                dialog.dismiss()
                totalFinish()
            }
        })

        if (supportsRipple){
            button3.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
        }

        // A tap on the image does exactly what "Check store" does.
        adImage.setOnClickListener(object : DebouncedClickListener() {
            override fun onDebouncedClick(v: View) {
                fadeOut(v)
                adSettings.homeAdsClicked.value = true
                try {
                    val intentMarket = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + adSettings.adConfig.packageApp)
                    )
                    intentMarket.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intentMarket)
                } catch (e: ActivityNotFoundException) {
                    openUrl(
                        this@PromoRateDialog,
                        "https://play.google.com/store/apps/details?id=${adSettings.adConfig.packageApp}"
                    )
                }
                dialog.dismiss()
                totalFinish()
            }
        })

        if (supportsRipple){
            adImage.foreground = resources.getDrawable(
                com.zaldarix.zaldarix.R.drawable.ripple_gray,
                theme
            )
        }

        // A Back press cancels the dialog. This listener then dismisses it and calls totalFinish,
        // the same ending the buttons use.
        dialog.setOnCancelListener(
            DismissOnCancelListener(dialog, totalFinish)
        )
    }

    private fun openUrl(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
        // Starts the intent only when some activity resolves it. Otherwise nothing happens and no
        // error is raised.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        }
    }

    private fun fadeOut(view: View) {
        if (!supportsRipple) {
            // A 40 ms fade from opaque to clear. Without fillAfter the view snaps back to full
            // alpha when it ends, so it shows as a brief flicker.
            view.startAnimation(AlphaAnimation(1.0f, 0.0f).apply { duration = 40 })
        }
    }

    // Scales a size by the screen height, shrunk on screens taller than maxFactor
    private fun scaleDimen(size: Float, maxFactor: Float = 2.056f): Float {
        // On a 1080x2400 screen the aspect is 2.222, above the 2.056 cap, so factor = 1 + 2.056 −
        // 2.222 = 0.834. scaleDimen(10f) is then 10 × 0.001458333 × 2400 × 0.834 ≈ 29.2. At an
        // aspect of 2.056 or less, factor stays 1 and the result grows linearly with screen
        // height.
        val aspect = screenHeight / screenWidth
        val factor = if (aspect <= maxFactor) 1f else (1 + maxFactor - aspect)
        return size * 0.001458333f * screenHeight * factor
    }

    /**
     * Cancel handler that dismisses the dialog before calling the continuation, the same order the
     * click handlers follow.
     */
    private class DismissOnCancelListener(
        private val dialog: Dialog,
        private val function: () -> Unit
    ) : DialogInterface.OnCancelListener {
        override fun onCancel(dialogInterface: DialogInterface?) {
            dialog.dismiss()
            function()
        }
    }
}
