/*
 * Watches touch events and opens the settings screen when two consecutive calls carry the same
 * action, arrive within 250 ms of each other and land within 5% of the screen size from the stored
 * down position. downPosition is only read here, and callers fill it through the array returned by
 * getDownPosition. A successful launch sets AdSettings.isReady.
 */
package com.zaldarix.zaldarix

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.badlogic.gdx.Gdx
import kotlin.math.abs

private const val TAP_DEBOUNCE_MS = 250
private const val RESET_DELAY_MS = 1000
private const val TOLERANCE_RATIO = 0.05f

class TapDetector(context: Context) {
    private val ctx = context
    private val prefs = AdSettings.getValue(ctx)
    private val downPosition = IntArray(2)
    
    /**
     * The screen size is read once, at construction.
     */
    private val screenHeight = Gdx.graphics.height
    private val screenWidth  = Gdx.graphics.width
    private var lastTapTime = 0L
    private var lastAction = 0

    fun setLastTapTime(time: Long) {
        lastTapTime = time
    }

    fun getDownPosition() = downPosition

    // A second matching event close in time and position to the recorded one opens the settings screen.
    fun onTouch(x: Int, y: Int, action: Int) {
        if (action == lastAction) {
            val now = SystemClock.uptimeMillis()
            if (now > lastTapTime) {
                if (now < lastTapTime + TAP_DEBOUNCE_MS) {
                    var deltaXRatio = 1.0f
                    var deltaYRatio = 1.0f
                    // With an unknown screen size, both ratios stay 1.0, which never passes the
                    // 0.05 tolerance.
                    if (screenHeight == 0 || screenWidth == 0) {
                        deltaYRatio = 1.0f
                    } else {
                        // For a 1080-pixel width, a 40-pixel drift gives 0.037 and passes, while
                        // 60 pixels gives 0.056 and fails.
                        deltaXRatio = abs(x - downPosition[0]).toFloat() / screenWidth
                        deltaYRatio = abs(y - downPosition[1]).toFloat() / screenHeight
                    }
                    if (!prefs.isReady &&
                        deltaXRatio < TOLERANCE_RATIO &&
                        deltaYRatio < TOLERANCE_RATIO) {
                        val intent = Intent(
                            ctx,
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) SettingsMain::class.java else Settings::class.java
                        )
                        // NEW_TASK is required because ctx need not be an Activity.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        try {
                            ctx.startActivity(intent)
                            prefs.isReady = true
                        } catch (e: IllegalArgumentException) {
                            prefs.isReady = false
                        } catch (e: NullPointerException) {
                            prefs.isReady = false
                        }
                        // Pushing lastTapTime a second ahead makes the now > lastTapTime check
                        // skip events during that second.
                        lastTapTime = now + RESET_DELAY_MS
                    }
                } else {
                    // An event outside the window restarts the window from now.
                    lastTapTime = now
                }
            }
        }
        // The action is recorded on every call, so an event with a different action in between
        // breaks the pair.
        lastAction = action
    }
}
