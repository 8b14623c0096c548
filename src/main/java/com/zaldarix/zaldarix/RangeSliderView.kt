/*
 * Draws a track, a filled part up to the thumb and a two-circle thumb, and turns drags into a
 * stored preference. Assigning a preference maps its value to a 0–1 fraction and clears lastWidth,
 * so the next onDraw rebuilds the geometry. Touches move the thumb directly, and only ACTION_UP
 * maps its position back through rangeBuffer and writes the preference.
 */
package com.zaldarix.zaldarix

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View

/**
 * A horizontal slider writing a value between rangeBuffer[0] and rangeBuffer[1] into floatPref, or
 * into intPref when floatPref is null. The thumb radius is half the view height, and the track is
 * inset by that radius so the thumb never leaves the view.
 */
class RangeSliderView(context: Context) : View(context) {
    private val trackPaint = Paint()
    private val selectedPaint = Paint()
    private val thumbOuterPaint = Paint()
    private val thumbInnerPaint = Paint()

    private var trackRect = RectF()
    private var selectedRect = RectF()
    private var thumbRadius = 0f
    private var thumbInnerRadius = 0f
    private var thumbX = 0f
    private var centerY = 0f
    private var lastWidth = 0
    private var value = 0f
    private val rangeBuffer = floatArrayOf(0f, 0f)

    /**
     * Only read when the geometry is rebuilt in onDraw; touches move thumbX without changing it.
     */
    private var fraction: Float = 0f

    /**
     * Call copyRange before assigning this or floatPref. The fraction is computed from rangeBuffer
     * at that moment, and equal bounds divide by zero.
     */
    var intPref: AdSettings.IntPref? = null
        set(value) {
            field = value

            value?.let {
                val currentValue = it.value.toFloat()

                fraction = normalize(currentValue, rangeBuffer[0], rangeBuffer[1])
                lastWidth = 0
                invalidate()
            }
        }
    var floatPref: AdSettings.FloatPref? = null
        set(value) {
            field = value

            value?.let {
                val currentValue = it.value

                fraction = normalize(currentValue, rangeBuffer[0], rangeBuffer[1])
                lastWidth = 0
                invalidate()
            }
        }

    init {
        trackPaint.style = Paint.Style.FILL
        trackPaint.isAntiAlias = true
        trackPaint.color = 0xaa84889a.toInt()

        selectedPaint.style = Paint.Style.FILL
        selectedPaint.isAntiAlias = true
        selectedPaint.color = 0x77117b96

        thumbOuterPaint.style = Paint.Style.FILL
        thumbOuterPaint.isAntiAlias = true
        thumbOuterPaint.color = 0xbb117b96.toInt()

        thumbInnerPaint.style = Paint.Style.FILL
        thumbInnerPaint.isAntiAlias = true
        thumbInnerPaint.color = 0x33117b96
    }

    /**
     * The bounds are copied into the view's own array, so later edits to the caller's array have
     * no effect.
     */
    fun copyRange(buffer: FloatArray) = buffer.copyInto(rangeBuffer)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Geometry is rebuilt when the width changes or a preference is assigned. For example, with
        // width 400, height 40 and fraction 0.25, thumbX = 20 + 360 × 0.25 = 110.
        if (lastWidth != width) {
            lastWidth = width
            centerY = height * 0.5f
            thumbX = centerY + (width - centerY * 2f) * fraction
            thumbRadius = centerY
            thumbInnerRadius = thumbRadius * 0.38f
            trackRect = RectF(
                centerY,
                centerY - height * 0.05f,
                width - centerY,
                centerY + height * 0.05f
            )
            selectedRect = RectF(
                centerY,
                centerY - height * 0.05f,
                thumbX,
                centerY + height * 0.05f
            )
        }
        // At zero width, lastWidth stays 0, so nothing is drawn and the next draw rebuilds again.
        if (lastWidth == 0) return
        canvas.drawRect(trackRect, trackPaint)
        canvas.drawRect(selectedRect, selectedPaint)
        // The small circle uses thumbOuterPaint, and the full-radius circle drawn over it uses
        // thumbInnerPaint.
        canvas.drawCircle(thumbX, centerY, thumbInnerRadius, thumbOuterPaint)
        canvas.drawCircle(thumbX, centerY, thumbRadius, thumbInnerPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event only redraws and still claims the touch.
        if (event == null) {
            invalidate()
            return true
        }

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val tx = event.x

                // The thumb follows the finger but is clamped between centerY and width − centerY,
                // so the whole circle stays inside the view.
                if (tx >= centerY && tx <= width - centerY) {
                    thumbX = tx
                    selectedRect.right = thumbX
                } else if (tx < centerY) {
                    thumbX = centerY
                    selectedRect.right = centerY
                } else if (tx > width - centerY) {
                    thumbX = width - centerY
                    selectedRect.right = width - centerY
                }
            }

            MotionEvent.ACTION_UP -> {
                // Width 400, height 40 and thumbX 110 give (110 − 20) / 360 = 0.25; with range 0
                // to 10 that stores 2.5, or 2 in intPref after toInt truncates.
                value = (thumbX - centerY) / (width - centerY * 2)

                // floatPref takes priority, and intPref is written only when floatPref is null.
                floatPref?.let {
                    it.value = denormalize(value, rangeBuffer[0], rangeBuffer[1])
                } ?: run {
                    intPref?.let {
                        it.value = denormalize(value, rangeBuffer[0], rangeBuffer[1]).toInt()
                    }
                }

                // Set on every release, even when the value did not change.
                AdSettings.settingsChanged = true
            }
        }

        invalidate()

        return true
    }

    private fun normalize(value: Float, min: Float, max: Float): Float =
        (value - min) / (max - min)

    private fun denormalize(value: Float, min: Float, max: Float): Float =
        min + value * (max - min)
}
