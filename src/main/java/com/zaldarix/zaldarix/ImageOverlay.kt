/*
 * Places a picture on a RelativeLayout as an ImageView whose size and centre come from
 * screen-relative fractions, loads it through Glide from a resource id or an asset path, and
 * optionally lets the user drag it. All views are created once in the constructor by buildViews,
 * so every builder value has to be set before build(). Two optional button groups each add a
 * labelled button with plus and minus icons at its bottom corners: one steps the image alpha, the
 * other steps a scale value applied as scaleX and scaleY. When moveWithTouch is set, the overlay
 * held as parentOverlay is moved and scaled along with this one through its setTranslation and
 * setImageScale.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import kotlin.math.sqrt

/**
 * Draggable image overlay with optional alpha and scale buttons.
 */
class ImageOverlay private constructor(builder: ImageOverlayBuilder) {

    /**
     * Every setting is copied from the builder once; picPath and parentOverlay are declared var
     * but nothing in this class reassigns them.
     */
    private val showZoomButtons: Boolean = builder.showZoomButtons
    private val alphaButtonPos: String? = builder.alphaButtonPos
    private val minAlpha: Float = builder.minAlpha
    private val maxAlpha: Float = builder.maxAlpha
    private val alphaButtonText: String? = builder.alphaButtonText
    private val moveWithTouch: Boolean = builder.moveWithTouch
    private val showScaleButtons: Boolean = builder.showScaleButtons
    private val dragDisabled: Boolean = builder.dragDisabled
    private val scaleButtonPos: String? = builder.scaleButtonPos
    private val scaleButtonText: String? = builder.scaleButtonText
    /**
     * A nonzero picResId loads that resource; zero falls back to the asset path in picPath.
     */
    private val picResId: Int = builder.picResId
    private var picPath: String = builder.picPng
    private val context: Context = builder.ctx

    private val minScale: Float = builder.minScale
    private val maxScale: Float = builder.maxScale

    private val initialAlpha: Float = builder.initialAlpha
    /**
     * Fractions of screen width and height that give the point where the image centre is placed.
     */
    private val offsetX: Float = builder.offsetX
    private val offsetY: Float = builder.offsetY

    /**
     * Multiples of sqrt(screenWidth * screenHeight); on a 1080x1920 screen that root is 1440, so
     * imageWidth 0.5 gives a 720 px wide view.
     */
    private val imageWidth: Float = builder.imageWidth
    private val imageHeight: Float = builder.imageHeight
    /**
     * Screen fractions used only on the first setImageScale call to shift the view's pivot.
     */
    private val pivotX: Float = builder.pivotX
    private val pivotY: Float = builder.pivotY

    private val screenHeight: Float = builder.screenHeight
    private val screenWidth: Float = builder.screenWidth
    private var parentOverlay: ImageOverlay? = builder.parentOverlay
    private val layout: RelativeLayout = builder.layout

    /**
     * Pixels by which the image is wider than the screen, or 0 when it fits.
     */
    private var overflowX: Float = 0f
    private lateinit var image: ImageView
    /**
     * Finger position minus the image translation at ACTION_DOWN, so translation = raw - start
     * during moves keeps the point that was grabbed under the finger.
     */
    private var dragStartX: Float = 0f
    private var dragStartY: Float = 0f
    /**
     * The same grab offset, taken against the parent overlay's translation so the parent follows
     * the finger by the same delta.
     */
    private var dragOriginX: Float = 0f
    private var dragOriginY: Float = 0f
    private var alpha: Float = 1.0f
    /**
     * Measured in imageHeight units; it stays 0 unless the scale buttons are built, which start it
     * at imageHeight (factor 1).
     */
    var scale: Float = 0f
        private set
    private var dragging: Boolean = false
    /**
     * True until the first setImageScale call has moved the pivot, so the shift is applied only
     * once.
     */
    private var pivotPending: Boolean = true

    init {
        buildViews()
    }

    /**
     * image.x is the layout position plus translationX; dividing the centre by screenWidth gives a
     * 0..1 fraction, and the width used is the unscaled one, which Android reports as 0 until
     * layout has run.
     */
    fun getRelativeCenterX(): Float =
        (image.x + image.width * 0.5f) / screenWidth

    fun getRelativeCenterY(): Float =
        (image.y + image.height * 0.5f) / screenHeight

    /**
     * Private, yet called on parentOverlay from another instance, which Kotlin allows inside the
     * same class.
     */
    private fun getImageTranslationX(): Float = image.translationX

    private fun getImageTranslationY(): Float = image.translationY

    @SuppressLint("ClickableViewAccessibility")
    private fun buildViews() {

        image = ImageView(context)
        // Example: 1080x1920 screen gives a root of 1440, so imageWidth 0.5 and imageHeight 0.25
        // produce a 720x360 px view.
        val sqrtWH = sqrt(screenWidth * screenHeight)
        val bitmapWidth = imageWidth * sqrtWH
        val bitmapHeight = (imageHeight * sqrtWH).toInt()
        val layoutParams = RelativeLayout.LayoutParams(bitmapWidth.toInt(), bitmapHeight)
        // The negative left margin is cancelled by the overflowX added to translationX. With root
        // 1440 and imageWidth 1.0 on a 1080 wide screen, overflow is 360, translationX is 360 +
        // 540 - 720 = 180, x is -180, and the centre still lands at 540.
        if (bitmapWidth > screenWidth) {
            overflowX = bitmapWidth - screenWidth
            layoutParams.leftMargin = -overflowX.toInt()
        }
        image.layoutParams = layoutParams

        image.translationX = overflowX + (offsetX * screenWidth) - (imageWidth * 0.5f * sqrtWH)
        image.translationY = (offsetY * screenHeight) - (imageHeight * 0.5f * sqrtWH)
        if (picResId != 0) Glide.with(context).load(picResId).into(image)
        else Glide.with(context).load("file:///android_asset/$picPath").into(image)
        // imageAlpha takes 0..255, so initialAlpha 0.5 becomes 127.
        image.imageAlpha = (initialAlpha * 255).toInt()
        layout.addView(image)

        // The listener returns true for every event, so the image consumes all touches that reach
        // it.
        if (!dragDisabled) image.setOnTouchListener { view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    dragging = true
                    dragStartX = event.rawX - image.translationX
                    dragStartY = event.rawY - image.translationY
                    // With moveWithTouch set, parentOverlay must be non-null or the !! throws on
                    // the first touch.
                    if (moveWithTouch)
                        {
                            dragOriginX = event.rawX - parentOverlay!!.getImageTranslationX()
                            dragOriginY = event.rawY - parentOverlay!!.getImageTranslationY()
                        }
                }
                // Moves are ignored unless a preceding ACTION_DOWN set dragging.
                MotionEvent.ACTION_MOVE -> if (dragging) {
                    image.translationX = event.rawX - dragStartX
                    image.translationY = event.rawY - dragStartY
                    if (moveWithTouch) parentOverlay!!.setTranslation(event.rawX - dragOriginX, event.rawY - dragOriginY)
                }
                // Only ACTION_UP ends the drag; other actions fall through without changes.
                MotionEvent.ACTION_UP -> dragging = false
            }
            true
        }


        if (showZoomButtons)
        {
            // Landscape screens get the larger of each pair of pixel sizes.
            val wideScreen = screenWidth > screenHeight

            val alphaButton = Button(context)
            val alphaButtonParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 220f else 110f).toInt(),
                scaleForScreen(if (wideScreen) 110f else 70f).toInt()
            )

            // Positioning based on provided position string
            when {
                // matches needs the whole string to equal the pattern; a value matching none adds
                // no rule, leaving the button at the layout's top-left. alphaButtonPos must be
                // non-null here or the !! throws.
                alphaButtonPos!!.matches("left up".toRegex()) -> {
                    alphaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                alphaButtonPos!!.matches("left down".toRegex()) -> {
                    alphaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    // The "down" positions push the button down by a margin a little larger than
                    // the button height (123 vs 110, 72 vs 70), so it sits under an "up" button.
                    alphaButtonParams.topMargin = scaleForScreen(if (wideScreen) 123f else 72f).toInt()
                }
                alphaButtonPos!!.matches("center".toRegex()) -> {
                    alphaButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                alphaButtonPos!!.matches("right up".toRegex()) -> {
                    alphaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                alphaButtonPos!!.matches("right down".toRegex()) -> {
                    alphaButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    alphaButtonParams.topMargin = scaleForScreen(if (wideScreen) 123f else 72f).toInt()
                }
            }

            alphaButton.layoutParams = alphaButtonParams
            // Text size comes in pixels from scaleForScreen, matching the pixel button size.
            styleText(alphaButton, scaleForScreen(if (wideScreen) 23f else 18f), Color.BLACK, alphaButtonText, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            alphaButton.isAllCaps = false
            alphaButton.setBackgroundResource(R.drawable.buttons_back)
            // The id is assigned before the icon rules below read it, so they can align to this
            // button.
            alphaButton.id = View.generateViewId()
            layout.addView(alphaButton)

            // Plus button
            val plusImage = ImageView(context)
            val plusImageParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 70f else 35f).toInt(),
                scaleForScreen(if (wideScreen) 70f else 35f).toInt()
            )
            // ALIGN_END plus ALIGN_BOTTOM put the plus icon inside the button's bottom-right
            // corner, inset by the margins.
            plusImageParams.addRule(RelativeLayout.ALIGN_END, alphaButton.id)
            plusImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, alphaButton.id)
            plusImageParams.rightMargin = scaleForScreen(if (wideScreen) 30f else 10f).toInt()
            plusImageParams.bottomMargin = scaleForScreen(if (wideScreen) 5f else 3f).toInt()

            plusImage.layoutParams = plusImageParams

            Glide.with(context).load("file:///android_asset/drawables/zoom_plus.png").into(plusImage)
            layout.addView(plusImage)

            val minusImage = ImageView(context)
            val minusImageParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 70f else 35f).toInt(),
                scaleForScreen(if (wideScreen) 70f else 35f).toInt()
            )
            // The minus icon mirrors the plus icon at the bottom-left corner.
            minusImageParams.addRule(RelativeLayout.ALIGN_START, alphaButton.id)
            minusImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, alphaButton.id)
            minusImageParams.leftMargin = scaleForScreen(if (wideScreen) 30f else 10f).toInt()
            minusImageParams.bottomMargin = scaleForScreen(if (wideScreen) 5f else 3f).toInt()

            minusImage.layoutParams = minusImageParams
            Glide.with(context).load("file:///android_asset/drawables/zoom_minus.png").into(minusImage)
            layout.addView(minusImage)

            // Alpha
            alpha = initialAlpha
            // One tenth of the alpha range per tap; min 0.2 and max 0.8 give 0.06.
            val alphaIncrement = (maxAlpha - minAlpha) * 0.1f
            plusImage.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    alpha += alphaIncrement
                    // Reaching maxAlpha sets alpha to 1.0, fully opaque: with max 0.8, 0.78 + 0.06
                    // = 0.84 becomes 1.0.
                    if (alpha >= maxAlpha) alpha = 1.0f
                    image.imageAlpha = (alpha * 255).toInt()
                }
                true
            }

            minusImage.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    alpha -= alphaIncrement
                    // Reaching minAlpha sets alpha to 0.0, fully transparent.
                    if (alpha <= minAlpha) alpha = 0.0f
                    image.imageAlpha = (alpha * 255).toInt()
                }
                true
            }
        }


        if (showScaleButtons)
        {
            val wideScreen = screenWidth > screenHeight

            val scaleButton = Button(context)
            val scaleButtonParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 220f else 110f).toInt(),
                scaleForScreen(if (wideScreen) 110f else 70f).toInt()
            )

            // Positioning based on provided position string
            when {
                // Same position matching as the alpha button; scaleButtonPos must be non-null when
                // these buttons are shown.
                scaleButtonPos!!.matches("left up".toRegex()) -> {
                    scaleButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                scaleButtonPos!!.matches("left down".toRegex()) -> {
                    scaleButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                    scaleButtonParams.topMargin = scaleForScreen(if (wideScreen) 123f else 72f).toInt()
                }
                scaleButtonPos!!.matches("center".toRegex()) -> {
                    scaleButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                scaleButtonPos!!.matches("right up".toRegex()) -> {
                    scaleButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                scaleButtonPos!!.matches("right down".toRegex()) -> {
                    scaleButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    scaleButtonParams.topMargin = scaleForScreen(if (wideScreen) 123f else 72f).toInt()
                }
            }

            scaleButton.layoutParams = scaleButtonParams
            styleText(scaleButton, scaleForScreen(if (wideScreen) 23f else 18f), Color.BLACK, scaleButtonText, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            scaleButton.isAllCaps = false
            scaleButton.setBackgroundResource(R.drawable.buttons_back)
            scaleButton.id = View.generateViewId()
            layout.addView(scaleButton)

            // Plus button
            val plusImage = ImageView(context)
            val plusImageParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 70f else 35f).toInt(),
                scaleForScreen(if (wideScreen) 70f else 35f).toInt()
            )
            plusImageParams.addRule(RelativeLayout.ALIGN_END, scaleButton.id)
            plusImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, scaleButton.id)
            plusImageParams.rightMargin = scaleForScreen(if (wideScreen) 30f else 10f).toInt()
            plusImageParams.bottomMargin = scaleForScreen(if (wideScreen) 5f else 3f).toInt()

            plusImage.layoutParams = plusImageParams

            Glide.with(context).load("file:///android_asset/drawables/zoom_plus.png").into(plusImage)
            layout.addView(plusImage)

            val minusImage = ImageView(context)
            val minusImageParams = RelativeLayout.LayoutParams(
                scaleForScreen(if (wideScreen) 70f else 35f).toInt(),
                scaleForScreen(if (wideScreen) 70f else 35f).toInt()
            )
            minusImageParams.addRule(RelativeLayout.ALIGN_START, scaleButton.id)
            minusImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, scaleButton.id)
            minusImageParams.leftMargin = scaleForScreen(if (wideScreen) 30f else 10f).toInt()
            minusImageParams.bottomMargin = scaleForScreen(if (wideScreen) 5f else 3f).toInt()

            minusImage.layoutParams = minusImageParams
            Glide.with(context).load("file:///android_asset/drawables/zoom_minus.png").into(minusImage)
            layout.addView(minusImage)

            // Scaling
            scale = imageHeight
            // One twentieth of the scale range per tap; min 0.3 and max 0.9 give 0.03.
            val scaleIncrement = (maxScale - minScale) / 20
            plusImage.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // The check runs before the step, so scale can end one increment past
                    // maxScale; the minus side checks after the step and stops at minScale.
                    if (scale <= maxScale) {
                        scale += scaleIncrement
                    }
                    // Apply scaling to the image view
                    if (::image.isInitialized) {
                        // The factor is relative to the start value: imageHeight 0.5 and scale
                        // 0.56 give 1.12.
                        val imageScale = scale / imageHeight
                        image.scaleX = imageScale
                        image.scaleY = imageScale
                        // The parent receives the same factor, with its one-time pivot shift.
                        if (moveWithTouch) parentOverlay!!.setImageScale(imageScale)
                    }

                }
                true
            }

            minusImage.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // A step that would drop below minScale is skipped, but the current factor is
                    // still reapplied.
                    if (scale - scaleIncrement >= minScale) {
                        scale -= scaleIncrement
                    }
                    // Apply scaling to the image view
                    if (::image.isInitialized) {
                        val imageScale = scale / imageHeight
                        image.scaleX = imageScale
                        image.scaleY = imageScale
                        if (moveWithTouch) parentOverlay!!.setImageScale(imageScale)
                    }

                }
                true
            }

        }

    }

    /**
     * Removes only the background drawable; the loaded picture stays.
     */
    fun clearBackground() {
        if (::image.isInitialized) {
            image.background = null
        }
    }

    /**
     * Sets an absolute translation; used by a dragging child overlay to move this one.
     */
    private fun setTranslation(translationX: Float, translationY: Float) {
        image.translationX = translationX
        image.translationY = translationY
    }

    /**
     * On the first call the pivot, which by default sits at the view centre, is shifted by the gap
     * between pivot and offset fractions: pivotX 0.6, offsetX 0.5 and width 1080 move it 108 px
     * right.
     */
    private fun setImageScale(scaleComb: Float) {
        if (pivotPending) {
            image.pivotX += (pivotX - offsetX) * screenWidth
            image.pivotY += (pivotY - offsetY) * screenHeight
            pivotPending = false
        }
        image.scaleX = scaleComb
        image.scaleY = scaleComb
    }

    // Scales a size by the screen height, reduced on very tall screens
    private fun scaleForScreen(original: Float): Float {
        // Up to a height/width ratio of 2.056 the size scales with screen height; 110 on 1080x1920
        // gives about 308 px. Above it the result is multiplied by 3.056 - ratio, which is 1 at
        // 2.056 so both branches meet; 1080x2400 (ratio 2.222) gives about 321 px.
        val aspectRatio = screenHeight / screenWidth
        return if (aspectRatio <= 2.056f) {
            val scaling = original * 0.001458333f
            scaling * screenHeight
        } else {
            val scaling = original * 0.001458333f
            scaling * screenHeight * (3.056f - aspectRatio)
        }
    }

    private fun styleText(view: TextView, textSize: Float, textColor: Int, text: String?, gravity: Int) {
        // A plain sans-serif typeface is applied to every styled button.
        val typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        // textSize is raw pixels, matching the pixel values from scaleForScreen.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        view.text = text
        view.setTextColor(textColor)
        view.gravity = gravity
        view.typeface = typeface
    }

    /**
     * Takes the required context, target layout and screen size in its constructor; each setter
     * returns this for chaining, and build passes the builder to the private constructor.
     */
    class ImageOverlayBuilder(
        val ctx: Context,
        val layout: RelativeLayout,
        val screenWidth: Float,
        val screenHeight: Float
    ) {
        var showZoomButtons: Boolean = false
            private set
        var alphaButtonPos: String? = null
            private set
        var minAlpha: Float = 0f
            private set
        var maxAlpha: Float = 0f
            private set
        var alphaButtonText: String? = null
            private set
        var moveWithTouch: Boolean = false
            private set
        var showScaleButtons: Boolean = false
            private set
        var dragDisabled: Boolean = false
            private set
        var scaleButtonPos: String? = null
            private set
        var scaleButtonText: String? = null
            private set
        var picResId: Int = 0
            private set
        /**
         * Must be set through setPicPath before build, because the constructor reads it even when
         * picResId is used, and reading an unset lateinit throws.
         */
        lateinit var picPng: String

        var minScale: Float = 0f
            private set
        var maxScale: Float = 0f
            private set
        var initialAlpha: Float = 1f
            private set

        var offsetX: Float = 0f
            private set
        var offsetY: Float = 0f
            private set


        var imageWidth: Float = 0f
            private set
        var imageHeight: Float = 0f
            private set
        var pivotX: Float = 0f
            private set
        var pivotY: Float = 0f
            private set

        var parentOverlay: ImageOverlay? = null
            private set

        fun setPicPath(picPng: String): ImageOverlayBuilder {
            this.picPng = picPng
            return this
        }

        /**
         * Turns on the scale buttons; min and max are in imageHeight units, since scale starts at
         * imageHeight.
         */
        fun setScaleButton(buttonPos: String, text: String, min: Float, max: Float): ImageOverlayBuilder {
            scaleButtonPos = buttonPos
            scaleButtonText = text
            showScaleButtons = true
            minScale = min
            maxScale = max
            return this
        }

        /**
         * Fractions of screen width and height for the image centre.
         */
        fun setOffset(offsetX: Float, offsetY: Float): ImageOverlayBuilder {
            this.offsetX = offsetX
            this.offsetY = offsetY
            return this
        }


        /**
         * Multiples of sqrt(screen area); bmpH is also the base value that scale factors are
         * measured against.
         */
        fun setImageSize(bmpW: Float, bmpH: Float): ImageOverlayBuilder {
            this.imageWidth = bmpW
            this.imageHeight = bmpH
            return this
        }

        /**
         * The views are created and added to the layout during this call.
         */
        fun build(): ImageOverlay {
            return ImageOverlay(this)
        }
    }
}
