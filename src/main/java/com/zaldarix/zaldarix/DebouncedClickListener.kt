package com.zaldarix.zaldarix

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on to onDebouncedClick only when the previous one it passed is at least
 * DEBOUNCE_MS old, so a quick double tap acts once.
 */
abstract class DebouncedClickListener : View.OnClickListener {
    /**
     * Null until the first click passes, so the first click always goes through whatever the clock
     * reads.
     */
    private var lastClickTime: Long? = null

    abstract fun onDebouncedClick(v: View)

    override fun onClick(v: View) {
        val now = SystemClock.uptimeMillis()
        val last = lastClickTime
        // A dropped click leaves lastClickTime alone, so steady tapping still passes one click
        // every 500 ms.
        if (last != null && now - last < DEBOUNCE_MS) return
        lastClickTime = now
        onDebouncedClick(v)
    }

    companion object {
        private const val DEBOUNCE_MS = 500L
    }
}
