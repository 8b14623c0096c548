package com.zaldarix.zaldarix

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.io.File

// Shared by the tests and the start example.

/**
 * AdSettings is a process-wide singleton; Robolectric gives each test a new application, so the
 * cached instance is dropped and rebuilt over the new one.
 */
fun resetAppState() {
    // The companion of AdSettings is a LazyValue that holds the single instance.
    val lazy = AdSettings.Companion as LazyValue<*, *>
    val ctor = AdSettings::class.java.getDeclaredConstructor(Context::class.java)
    ctor.isAccessible = true
    // With no cached value, the next getValue builds a new instance.
    LazyValue::class.java.getDeclaredField("cachedValue").apply { isAccessible = true }.set(lazy, null)
    // The creator calls the private constructor through reflection.
    LazyValue::class.java.getDeclaredField("creator").apply { isAccessible = true }
        .set(lazy, { c: Context -> ctor.newInstance(c) })
    // The flag is static, so it outlives each test.
    AdSettings.settingsChanged = false
}

/** The view and all views inside it. */
fun views(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) }
    else listOf(root)

/** The view inside root that shows this text. */
fun withText(root: View, text: String): View =
    views(root).first { it is TextView && it.text.toString() == text }

/** Runs the main looper, and waits for other threads, until the condition holds. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once the timeout has passed.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // The pause lets other threads progress between checks.
        Thread.sleep(20)
    }
}

/** Draws the view as it is laid out into a PNG file and returns the file. */
fun screenshot(view: View, file: File): File {
    // The view must be laid out first, because a width or height of 0 makes createBitmap throw.
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    file.parentFile?.mkdirs()
    // PNG is lossless, so the quality of 100 is ignored.
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
