/*
 * Builds screen layouts in code by adding views to a RelativeLayout one after another. Every
 * dimension goes through scaleDimension, so sizes follow the screen height and shrink on screens
 * taller than the given aspect ratio. Callers reset, then add the root placeholder, then call
 * createView or addLinearLayout. Each of these records the new view's id in entries, and the style
 * presets read the last one or two recorded ids to place the next view below them. The presets
 * work through shared mutable fields that createView fills from its arguments on every call. Views
 * added inside a LinearLayout are not recorded, and neither are the sliders themselves.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide

// builds the layouts, scaling sizes to the screen's aspect ratio

@SuppressLint("NewApi")
class LayoutBuilder(base: Context) : ContextWrapper(base) {

    /**
     * Read at construction and again in resetLayout. scaleDimension uses both values for every
     * pixel size it computes.
     */
    private var screenHeight = resources.displayMetrics.heightPixels.toFloat()
    private var screenWidth  = resources.displayMetrics.widthPixels.toFloat()

    /**
     * One record per placed view. Style presets use viewId as the anchor for the BELOW rule.
     */
    inner class LayoutEntry(val viewId: Int?, checkView: View?)
    /**
     * Ripple foregrounds are set only on API 23 and later. On older versions, fadeOutView gives
     * the click feedback instead.
     */
    private val rippleSupported = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
    /**
     * Ordered by creation and cleared by resetLayout. lastEntryId and the presets index from its
     * end, so the order of calls decides which view the next one sits below.
     */
    private val entries = ArrayList<LayoutEntry>()
    /**
     * -100 means no root placeholder exists yet. addRootPlaceholder creates one only while rootId
     * holds this value.
     */
    var rootId: Int = -100
        private set

    private var idCounter = 0
    /**
     * Ids are handed out in declaration order starting at 0, so textType is 0 and titleCenterType
     * is 9. createView compares type and styleType against these ids, and only textType produces a
     * TextView.
     */
    val textType            = idCounter++
    val iconType            = idCounter++
    val primaryButtonType   = idCounter++
    val secondaryButtonType = idCounter++
    val rowType             = idCounter++
    val titleType           = idCounter++
    private val tertiaryButtonType  = idCounter++
    val quaternaryButtonType= idCounter++
    val rowCenterType       = idCounter++
    private val titleCenterType     = idCounter++

    // defined rule ids
    val ruleBelow             = RelativeLayout.BELOW
    val ruleAlignBottom       = RelativeLayout.ALIGN_BOTTOM
    val ruleAlignParentTop    = RelativeLayout.ALIGN_PARENT_TOP
    val ruleCenterHorizontal  = RelativeLayout.CENTER_HORIZONTAL
    val ruleCenterVertical    = RelativeLayout.CENTER_VERTICAL
    /**
     * Paired with rootId as the anchor. START_OF places a view before the centered root and END_OF
     * places it after the root.
     */
    val ruleAlignLeftRoot     = RelativeLayout.START_OF  // refer to rootId
    val ruleAlignRightRoot    = RelativeLayout.END_OF    // refer to rootId
    val ruleAlignStart        = RelativeLayout.ALIGN_START
    private val ruleAlignEnd          = RelativeLayout.ALIGN_END
    val ruleAlignParentBottom = RelativeLayout.ALIGN_PARENT_BOTTOM
    val wrapContent           = ViewGroup.LayoutParams.WRAP_CONTENT
    val matchParent           = ViewGroup.LayoutParams.MATCH_PARENT


    // default parameters
    private var widthDp     = 275f
    /**
     * Per-call working values. createView overwrites every one of them from its arguments before
     * applyTypeStyle may change them, so only the values left from the current call are used.
     */
    private var startMargin = 0f
    private var topMargin   = 0f
    private var endMargin   = 0f
    private var gravity     = Gravity.CENTER
    private var clickable: Boolean? = null
    /**
     * Holds two (verb, anchor) pairs. A nonzero verb with anchor 0 is added as a plain rule, a
     * nonzero anchor makes the rule relative to that view id, and a zero verb is skipped.
     */
    private var rules       = intArrayOf(0,0,0,0)

    /**
     * Needs at least one entry. On an empty list the index is -1 and the get call throws.
     */
    fun lastEntryId(): Int = entries[entries.size - 1].viewId!!

    /**
     * Rereads the display size so a rebuilt layout scales to the current screen. It also forgets
     * all entries and the root, so addRootPlaceholder must run again before any preset anchors to
     * rootId.
     */
    fun resetLayout() {
        screenHeight = resources.displayMetrics.heightPixels.toFloat()
        screenWidth = resources.displayMetrics.widthPixels.toFloat()
        entries.clear()
        rootId = -100
    }

    /**
     * Applies a preset to the shared fields. It always sets topMargin to 10. Each button, row and
     * title preset then sets width and gravity, and sometimes clickable. It fills rules only when
     * the caller gave none. textType and iconType match no branch and get only the top margin.
     * Most presets need one existing entry; secondary and quaternary need two.
     */
    private fun applyTypeStyle(type: Int) {
        // Compares the caller's rules, which createView has already copied into the field. Any
        // explicit rule therefore cancels the preset's placement.
        val noRules = rules.contentEquals(intArrayOf(0,0,0,0))
        // defaults
        topMargin = 10f
        // Example: primaryButtonType after a title entry gives START_OF rootId and BELOW the title
        // id, with width 130 and end margin 7.5. The button sits left of center under the title.
        when (type) {
            primaryButtonType    -> {          // left of the root
                widthDp     =  130f
                endMargin   =  7.5f
                gravity     =  Gravity.CENTER
                clickable   =  true
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleAlignLeftRoot, rootId,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
            // Anchors BELOW the second-to-last entry. When the entry just before is a primary
            // button, this button lines up beside it, after the root, instead of below it.
            secondaryButtonType  -> {          // right of the root
                widthDp     =  130f
                startMargin =  7.5f
                gravity     =  Gravity.CENTER
                clickable   =  true
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleAlignRightRoot, rootId,
                        ruleBelow, entries[entries.size - 2].viewId!!
                    )
                }
            }
            // Sets clickable to false. An explicit clickable = true argument still wins afterwards
            // in createView.
            tertiaryButtonType   -> {          // left of the root, aligned left
                widthDp     =  130f
                endMargin   =  7.5f
                gravity     =  Gravity.START or Gravity.CENTER_VERTICAL
                clickable   =  false
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleAlignLeftRoot, rootId,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
            quaternaryButtonType -> {          // right of the root, aligned left
                widthDp     = 130f
                startMargin = 7.5f
                gravity     = Gravity.START or Gravity.CENTER_VERTICAL
                clickable   = false
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleAlignRightRoot, rootId,
                        ruleBelow, entries[entries.size - 2].viewId!!
                    )
                }
            }
        }
        // The three when blocks are separate. Every type id is distinct, so at most one branch
        // across them applies.
        when (type) {
            rowType -> {                   // standard rows centered
                widthDp     =  275f
                gravity     =  Gravity.CENTER
                clickable   =  true
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleCenterHorizontal, 0,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
            // Unlike rowType, this preset leaves clickable as createView set it from the argument.
            // A null argument therefore attaches no click listener.
            rowCenterType -> {            // standard rows, aligned start
                widthDp     =  275f
                gravity     =  Gravity.START or Gravity.CENTER_VERTICAL
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleCenterHorizontal, 0,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
        }
        // Title presets use width 180 instead of 275. CENTER_HORIZONTAL carries anchor 0, so it is
        // added as a plain rule.
        when (type) {
            titleType -> {                 // title rows centered
                widthDp     =  180f
                gravity     =  Gravity.CENTER
                clickable   =  true
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleCenterHorizontal, 0,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
            titleCenterType -> {           // title rows, aligned start
                widthDp     =  180f
                gravity     =  Gravity.START or Gravity.CENTER_VERTICAL
                if (noRules) {
                    rules       =  intArrayOf(
                        ruleCenterHorizontal, 0,
                        ruleBelow, entries[entries.size - 1].viewId!!
                    )
                }
            }
        }
    }

    // ────────────────────────────────────────────────────
    // addRootPlaceholder
    // ────────────────────────────────────────────────────
    fun addRootPlaceholder(parent: RelativeLayout) {
        if (rootId == -100) {
            val v = TextView(this@LayoutBuilder)
            // A one-unit square at the top center of the parent. On a 1080x2220 screen it is
            // int(0.001458333 × 2220) = 3 px.
            val p = RelativeLayout.LayoutParams(
                scaleDimension(1f,  2.056f).toInt(),
                scaleDimension(1f, 2.056f).toInt()
            ).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP); addRule(RelativeLayout.CENTER_HORIZONTAL) }
            v.layoutParams = p
            v.id = View.generateViewId()
            parent.addView(v)
            rootId = v.id
            // Recorded as the first entry, so the first preset-placed view goes BELOW the root.
            entries += LayoutEntry(rootId, null)
        }
    }

    // ────────────────────────────────────────────────────
    // createView
    // ────────────────────────────────────────────────────
    @Suppress("unused")
    fun createView(
        type: Int,
        parent: RelativeLayout,
        styleType  : Int     = -100,        // -100 to skip the type style
        width      : Int     = -100,
        height     : Int     = -100,
        widthDp    : Float   = 275f,
        heightDp   : Float   = 35f,
        sizeDp     : Float   = -100f,
        startMarginDp: Float = 0f,
        topMarginDp: Float   = 0f,
        endMarginDp: Float   = 0f,
        bottomMarginDp: Float= 0f,
        aspectRatio: Float   = 2.056f,
        paddingLeft: Float   = 0f,
        paddingTop: Float    = 0f,
        paddingRight: Float  = 0f,
        paddingBottom: Float = 0f,
        rules      : IntArray = intArrayOf(0,0,0,0),
        backImg    : String  = "button",
        backColor  : String  = "",
        text       : String  = "",
        textSizeDp : Float   = 18f,
        textColor  : String  = "#117b96",
        gravity    : Int     = Gravity.CENTER,
        textStyle  : Int     = Typeface.NORMAL,
        checkState : AdSettings.BooleanPref? = null,
        checked    : Boolean?   = null,
        clickable  : Boolean?   = null,
        onClick    : () -> Unit
    ): View {
        // Three layers of values: arguments go into the fields first, then the preset may
        // overwrite them, then any argument that differs from its default overwrites the preset
        // again.
        this.widthDp = widthDp
        this.topMargin = topMarginDp
        this.endMargin = endMarginDp
        this.startMargin = startMarginDp
        this.gravity = gravity
        this.clickable = clickable
        // Copies into the existing field array, so the caller's array is not kept. The caller
        // should pass exactly four elements, and copyInto throws for a longer array.
        rules.copyInto(this.rules)
        if (styleType != -100) {     // type style, explicit arguments win
            applyTypeStyle( styleType )
            // An argument counts as explicit only when it differs from its default. Passing the
            // default itself cannot override a preset: titleType with widthDp = 275f still yields
            // 180.
            if (widthDp != 275f) this.widthDp = widthDp
            if (topMarginDp != 0f) this.topMargin = topMarginDp
            if (endMarginDp != 0f) this.endMargin = endMarginDp
            if (startMarginDp != 0f) this.startMargin = startMarginDp
            if (gravity != Gravity.CENTER) this.gravity = gravity
            if (clickable != null) this.clickable = clickable
        }

        /* ═════════ 创建控件 ═════════ */
        val view = if (type == textType) TextView(this) else ImageView(this)

        /* ═════════ 计算宽高 ═════════ */
        val finalWidth  = when {
            // A positive sizeDp makes a square of that scaled size and ignores width, height,
            // widthDp and heightDp.
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            // With no explicit width or height, widthDp and heightDp give them. For
            // rowType, 275 units wide by 35 high gives about 13:1.
            width == -100 -> scaleDimension(this.widthDp, aspectRatio).toInt()
            else -> width
        }

        // A height given in pixels, including wrapContent or matchParent, is used as is without
        // scaling.
        val finalHeight = when {
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            height == -100-> scaleDimension(heightDp, aspectRatio).toInt()
            else -> height
        }
        val lp = RelativeLayout.LayoutParams(finalWidth, finalHeight)

        // Margins come from the fields after the preset and the overrides. Zero margins keep the
        // LayoutParams default of 0, and negative values are applied as given.
        if (startMargin != 0f) lp.marginStart = scaleDimension(startMargin, aspectRatio).toInt()
        if (topMargin   != 0f) lp.topMargin   = scaleDimension(topMargin,   aspectRatio).toInt()
        if (endMargin   != 0f) lp.marginEnd   = scaleDimension(endMargin,   aspectRatio).toInt()
        if (bottomMarginDp!=0f)lp.bottomMargin= scaleDimension(bottomMarginDp,aspectRatio).toInt()

        // padding
        if (paddingLeft!=0f||paddingTop!=0f||paddingRight!=0f||paddingBottom!=0f){
            // Padding is applied in raw pixels rather than through scaleDimension, and toInt drops
            // any fraction.
            view.setPadding(paddingLeft.toInt(),paddingTop.toInt(),paddingRight.toInt(),paddingBottom.toInt())
        }

        // Example: the rowType preset gives CENTER_HORIZONTAL with 0, which becomes
        // addRule(CENTER_HORIZONTAL), and BELOW with an id, which becomes addRule(BELOW, id).
        if (this.rules[0]!=0 && this.rules[1]!=0) lp.addRule(this.rules[0],this.rules[1]) else if (this.rules[0]!=0) lp.addRule(this.rules[0])
        if (this.rules[2]!=0 && this.rules[3]!=0) lp.addRule(this.rules[2],this.rules[3]) else if (this.rules[2]!=0) lp.addRule(this.rules[2])

        view.layoutParams = lp

        /* ═════════ 背景 ═════════ */
        when {
            // A background color takes priority over backImg. It must be in a format
            // Color.parseColor accepts, or the call throws. An empty backImg or "transp" leaves no
            // background.
            backColor.isNotEmpty() ->
                view.setBackgroundColor(Color.parseColor(backColor))
            // "button" sets the bundled drawable as the background. Any other name is loaded from
            // assets by Glide as the image content, which requires a type other than textType
            // because of the ImageView cast.
            backImg.isNotEmpty() && backImg != "transp" -> {
                if (backImg == "button")                          // 复用本地按钮图
                    view.setBackgroundResource(R.drawable.buttons_back)
                else
                    Glide.with(this)                              // 其他 assets 资源
                        .load("file:///android_asset/$backImg")
                        .into(view as ImageView)
            }
        }

        /* ═════════ 文本样式 ═════════ */
        if (text != "")
            // Text requires textType, since any other type is an ImageView and the cast throws.
            // The size is scaled like other dimensions and applied in pixels.
            applyTextStyle(view as TextView, scaleDimension(textSizeDp, aspectRatio),
                Color.parseColor(textColor), text, this.gravity, textStyle)

        /* ═════════ 点击反馈 + 回调 ═════════ */
        view.id = View.generateViewId()
        // The id must be set before the check image refers to it and before the entry is recorded.
        // A null or false clickable attaches no listener.
        if (this.clickable == true)
            view.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(clickedView: View) {
                    fadeOutView(clickedView)
                    onClick()
                }
            })
        parent.addView(view)

        // add Ripple gray
        if (rippleSupported)
            view.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)

        /* ═════════ 复选框 ImageView ═════════ */
        if (checkState != null || checked != null) {
            // A check image is added when either a preference or a fixed checked value is given. A
            // preference takes precedence and also makes the image toggle on click.
            val check = ImageView(this)

            // Measured in the same scale units as the other sizes and converted with the same
            // aspectRatio.
            val checkWidth  = 65.230995f
            val checkHeight = 41.0f

            val lpCheck = RelativeLayout.LayoutParams(
                scaleDimension(checkWidth,  aspectRatio).toInt(),
                scaleDimension(checkHeight, aspectRatio).toInt()).apply {
                addRule(RelativeLayout.ALIGN_BOTTOM, view.id)
                addRule(RelativeLayout.ALIGN_END, view.id)
                // Negative margins push the check past the view's bottom and end edges. On a
                // 1080x2220 screen, -3 gives -9 px and -11 gives -35 px, because toInt truncates
                // toward zero.
                bottomMargin = scaleDimension(-3f,  aspectRatio).toInt()
                rightMargin  = scaleDimension(-11f, aspectRatio).toInt()
            }

            check.layoutParams = lpCheck
            check.setPadding(0,0,0,0)
            check.id = View.generateViewId()
            parent.addView(check)

            // add Ripple gray
            if (rippleSupported)
                check.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)

            // Only the row is recorded, carrying its check. The check gets no entry of its own, so
            // the next preset anchors below the row.
            entries += LayoutEntry(view.id, check)

            if (checkState != null) {
                Glide.with(this)
                    .load("file:///android_asset/drawables/${if (checkState.value) "checkyes.png" else "checkno.png"}")
                    .into(check)
                check.setOnClickListener(object : DebouncedClickListener() {
                    override fun onDebouncedClick(clickedView: View) {
                        fadeOutView(clickedView)
                        // Flips the stored preference, reloads the image for the new value, and
                        // raises AdSettings.settingsChanged.
                        checkState.value = !checkState.value
                        Glide.with(this@LayoutBuilder)
                            .load("file:///android_asset/drawables/${if (checkState.value) "checkyes.png" else "checkno.png"}")
                            .into(clickedView as ImageView)
                        AdSettings.settingsChanged = true
                    }
                })
            } else {
                // checked is non-null here because checkState is null inside the outer condition.
                // The image stays fixed, and the check gets no listener.
                Glide.with(this)
                    .load("file:///android_asset/drawables/${if (checked!!) "checkyes.png" else"checkno.png"}")
                    .into(check)
            }
        } else {
            entries += LayoutEntry(view.id, null)
        }
        return view
    }

    // ────────────────────────────────────────────────────
    // createView inside a LinearLayout (not tracked in entries)
    // ────────────────────────────────────────────────────
    fun createView(
        type: Int,
        parentLL: LinearLayout,
        width      : Int     = -100,
        height     : Int     = -100,
        widthDp    : Float   = 275f,
        heightDp   : Float   = 35f,
        sizeDp     : Float   = -100f,
        startMarginDp: Float = 0f,
        topMarginDp: Float   = 0f,
        endMarginDp: Float   = 0f,
        bottomMarginDp: Float= 0f,
        backImg    : String  = "button",
        backColor  : String  = "",
        aspectRatio: Float   = 2.056f,
        text       : String  = "",
        textSizeDp : Float   = 18f,
        textColor  : String  = "#117b96",
        gravity    : Int     = Gravity.CENTER,
        textStyle  : Int     = Typeface.NORMAL,
        clickable  : Boolean?   = null,
        onClick    : () -> Unit
    ): View {
        // Uses the same sizing, margin, background and text rules as the RelativeLayout variant,
        // straight from the arguments. It has no presets, rules, padding or check image, and
        // without an entry it never becomes an anchor.
        val finalWidth  = when {
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            width == -100 -> scaleDimension(widthDp, aspectRatio).toInt()
            else -> width
        }

        val finalHeight = when {
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            height == -100-> scaleDimension(heightDp, aspectRatio).toInt()
            else -> height
        }
        val lp = LinearLayout.LayoutParams(finalWidth, finalHeight)

        val view = if (type == textType) TextView(this) else ImageView(this)

        if (startMarginDp != 0f) lp.marginStart = scaleDimension(startMarginDp, aspectRatio).toInt()
        if (topMarginDp != 0f) lp.topMargin   = scaleDimension(topMarginDp,   aspectRatio).toInt()
        if (endMarginDp != 0f) lp.marginEnd   = scaleDimension(endMarginDp,   aspectRatio).toInt()
        if (bottomMarginDp!=0f)lp.bottomMargin= scaleDimension(bottomMarginDp,aspectRatio).toInt()

        view.layoutParams = lp

        when {
            backColor.isNotEmpty() ->
                view.setBackgroundColor(Color.parseColor(backColor))
            backImg.isNotEmpty() && backImg != "transp" -> {
                if (backImg == "button")
                    view.setBackgroundResource(R.drawable.buttons_back)
                else
                    Glide.with(this)
                        .load("file:///android_asset/$backImg")
                        .into(view as ImageView)
            }
        }

        if (text != "")
            applyTextStyle(view as TextView, scaleDimension(textSizeDp, aspectRatio),
                Color.parseColor(textColor), text, gravity, textStyle)

        // add Ripple gray
        if (rippleSupported)
            view.foreground = resources.getDrawable(R.drawable.ripple_gray, theme)

        view.id = View.generateViewId()
        // Attaches a listener only when clickable is explicitly true.
        if (clickable != null && clickable)
            view.setOnClickListener(object : DebouncedClickListener() {
                override fun onDebouncedClick(clickedView: View) {
                    fadeOutView(clickedView)
                    onClick()
                }
            })
        parentLL.addView(view)
        return view
    }

    /**
     * Sized and positioned from explicit arguments and rules, with no presets. It centers its
     * children and records an entry, so the next preset-placed view goes below it.
     */
    fun addLinearLayout(
        parentRL: RelativeLayout,
        width: Int = -100,
        height: Int = -100,
        widthDp: Float = 275f,
        heightDp: Float = 35f,
        sizeDp: Float = -100f,
        startMarginDp: Float = 0f,
        topMarginDp: Float = 0f,
        endMarginDp: Float = 0f,
        bottomMarginDp: Float = 0f,
        aspectRatio: Float = 2.056f,
        rules: IntArray = intArrayOf(0,0,0,0)
    ) : LinearLayout {

        val linearLayout = LinearLayout(this@LayoutBuilder)
        val finalWidth  = when {
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            width == -100 -> scaleDimension(widthDp, aspectRatio).toInt()
            else -> width
        }

        val finalHeight = when {
            sizeDp > 0f -> scaleDimension(sizeDp, aspectRatio).toInt()
            height == -100-> scaleDimension(heightDp, aspectRatio).toInt()
            else -> height
        }
        val lp = RelativeLayout.LayoutParams(finalWidth, finalHeight)

        if (startMarginDp != 0f) lp.marginStart = scaleDimension(startMarginDp, aspectRatio).toInt()
        if (topMarginDp != 0f) lp.topMargin   = scaleDimension(topMarginDp,   aspectRatio).toInt()
        if (endMarginDp != 0f) lp.marginEnd   = scaleDimension(endMarginDp,   aspectRatio).toInt()
        if (bottomMarginDp!=0f)lp.bottomMargin= scaleDimension(bottomMarginDp,aspectRatio).toInt()

        if (rules[0]!=0 && rules[1]!=0) lp.addRule(rules[0],rules[1]) else if (rules[0]!=0) lp.addRule(rules[0])
        if (rules[2]!=0 && rules[3]!=0) lp.addRule(rules[2],rules[3]) else if (rules[2]!=0) lp.addRule(rules[2])

        linearLayout.layoutParams = lp
        linearLayout.gravity = Gravity.CENTER
        linearLayout.id = View.generateViewId()
        parentRL.addView(linearLayout)
        entries += LayoutEntry(linearLayout.id, null)
        return linearLayout
    }

    // ────────────────────────────────────────────────────
    // addRangeSlider
    // ────────────────────────────────────────────────────
    fun addRangeSlider(
        parentRL: RelativeLayout,
        text: String,
        minMax: FloatArray,
        floatPref: AdSettings.FloatPref? = null,
        ruleIds: IntArray? = null,
        topMarginDp: Float? = null,
        intPref: AdSettings.IntPref? = null
    ): RangeSliderView {

        // The label row uses the rowType preset. The explicit clickable = false beats the preset's
        // true, and startMarginDp 30 stays. A null or zero topMarginDp keeps the preset's 10, and
        // null ruleIds lets the preset place the row below the last entry.
        val tv = createView(text = text, type = textType, parent = parentRL, gravity = Gravity.START or Gravity.CENTER_VERTICAL,
            styleType = rowType, clickable = false
        , topMarginDp = topMarginDp ?: 0f, rules = ruleIds ?: intArrayOf(0,0,0,0), startMarginDp = 30f, widthDp = 275f, onClick = {} )

        val slider = RangeSliderView(this)
        // A fixed 160x35-unit size scaled at ratio 2.056, aligned to the label's bottom and end so
        // it overlays the right part of the row. The slider is not recorded, so the next
        // preset-placed view goes below the label.
        val lp     = RelativeLayout.LayoutParams(
            scaleDimension(160f,2.056f).toInt(),
            scaleDimension(35f,2.056f).toInt()
        ).apply {
            addRule(ruleAlignBottom,   tv.id)
            addRule(ruleAlignEnd,   tv.id)
        }
        slider.layoutParams = lp
        slider.id = View.generateViewId()
        // minMax needs at least two elements. Only the first two are used, passed in a new array.
        slider.copyRange(floatArrayOf(minMax[0], minMax[1]))
        if (floatPref != null) {
            slider.floatPref = floatPref
        }
        if (intPref != null) {
            slider.intPref = intPref
        }

        parentRL.addView(slider)
        return slider
    }

    /* ---------- 工具函数 ---------- */
    private fun fadeOutView(view: View) {
        // A 40 ms fade from opaque to transparent, used only where the ripple is unavailable.
        // Without fillAfter, the view returns to full opacity when the animation ends.
        if (!rippleSupported) {
            val fade = AlphaAnimation(1f, 0f)
            fade.duration = 40
            view.startAnimation(fade)
        }
    }

    @SuppressLint("NewApi")
    private fun applyTextStyle(
        view: TextView, textSize: Float, color: Int, text: String, gravity: Int, style: Int
    ) {
        // The pixel unit keeps the user's font scale out of the size, so text scales like the
        // other dimensions.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        view.text = text
        view.isAllCaps = false
        view.setTextColor(color)
        view.gravity = gravity

        view.typeface = Typeface.create("sans-serif", style)
    }

    // ────────────────────────────────────────────────────
    /*  scaleDimension(dp, targetRatio): returns pixels as a fraction of the
    screen height, reduced when the screen is taller than targetRatio  */
    private fun scaleDimension(dp: Float, targetRatio: Float): Float {
        // Example at ratio 2.056: 1080x2220 has a ratio of about 2.0556, which is not above the
        // target, so 275 gives 0.40104 × 2220 ≈ 890 px.
        val factor = dp * 0.001458333f
        return if (screenHeight/screenWidth <= targetRatio) {
            factor * screenHeight
        } else {
            val ratio = screenHeight/screenWidth
            // Taller screens are reduced by the factor 1 + targetRatio − ratio. For 1080x2400 the
            // ratio is 2.2222, the factor is 0.8338, and 275 gives 962.5 × 0.8338 ≈ 802 px. The
            // factor reaches 0 when the ratio equals 1 + targetRatio.
            factor*screenHeight * (1f + targetRatio - ratio)
        }
    }
}
