/*
 * Draws an endlessly animated loading ring. Each frame advances a start angle and a sweep, fills a
 * colored pie wedge, then covers the wedge's middle with a white disc, so only a band barWidth
 * thick stays visible. Geometry is cached and rebuilt only when the size changes.
 */
package com.zaldarix.zaldarix

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class ProgressRing(context: Context) : View(context) {

    private var radius = 0f
    private var innerRadius = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var lastWidth = 0
    private var lastHeight = 0
    private var bounds = RectF()

    private var startAngle = 0
    private var sweepAngle = 0
    private var phase = 0

    private val arcPaint = Paint()
    private val circlePaint = Paint()

    var color: String = "#ffffff"
    var barWidth: Float = 5.0f

    /**
     * The color string is parsed only here, so a later change to color shows only after another
     * call.
     */
    fun initPaints() {
        with(arcPaint) {
            style = Paint.Style.FILL
            isAntiAlias = true
            setColor(Color.parseColor(this@ProgressRing.color))
        }
        with(circlePaint) {
            style = Paint.Style.FILL
            isAntiAlias = true
            setColor(Color.WHITE)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Geometry is recomputed whenever the width or the height changes.
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width
            lastHeight = height
            centerX = 0.5f * width
            centerY = 0.5f * height
            // Fitting the ring to the smaller side keeps it round: a 200x100 view gives center
            // (100, 50) and radius 50, and with barWidth 5 an inner radius of 45.
            radius = minOf(centerX, centerY)
            innerRadius = radius - barWidth
            bounds = RectF(centerX - radius, centerY - radius,
                           centerX + radius, centerY + radius)
        }

        // While the width is zero, nothing is drawn and no redraw is requested.
        if (lastWidth != 0) {
            when (phase) {
                // The sweep grows 3 degrees per frame and reaches 360 after 120 frames; phase 1
                // then shrinks it back to 0 while the start angle turns twice as fast.
                0 -> {
                    startAngle = (startAngle + 2) % 360
                    sweepAngle += 3
                    if (sweepAngle % 360.0f == 0.0f) {
                        phase++
                    }
                }
                1 -> {
                    startAngle = (startAngle + 4) % 360
                    sweepAngle -= 3
                    if (sweepAngle % 360.0f == 0.0f) {
                        phase--
                    }
                }
            }

            canvas.drawArc(bounds,
                           startAngle.toFloat(),
                           sweepAngle.toFloat(),
                           true,
                           arcPaint)

            canvas.drawCircle(centerX,
                              centerY,
                              innerRadius,
                              circlePaint)

            // Requesting a redraw from inside onDraw keeps the animation running every frame.
            invalidate()
        }
    }
}
