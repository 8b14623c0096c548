/*
 * Runs the app end to end in one Robolectric test on a 360x640 dp xhdpi screen with native
 * graphics. It goes first through consent to the main screen and writes a PNG of it, then steps
 * the live wallpaper service frame by frame. The stats server runs for the whole test and is
 * stopped in finally, even when a wait times out. Progress is printed; only the waits can fail,
 * after their timeout.
 */
package com.zaldarix.zaldarix

import android.content.Intent
import android.view.View
import android.widget.Button
import com.badlogic.gdx.Gdx
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stats.StatsServer
import java.io.File
import java.nio.file.Paths

/**
 * The start: does the host's part as Android would. It starts the stats stand-in, launches the
 * launcher activity, answers the consent form as a user, writes a screenshot of the main screen,
 * then starts the live wallpaper and renders its frames. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = StatsServer.start(8765, Paths.get("stubs/stats"))
        try {
            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Begin::class.java)
            val begin = Robolectric.buildActivity(Begin::class.java, launch).setup().get()
            val decor = begin.window.decorView
            // A Button appearing in the decor view is taken as the consent form being on screen.
            waitUntil { views(decor).any { it is Button } }
            println("consent form shown; answering YES")
            withText(decor, "YES, I AGREE").performClick()
            waitUntil { views(decor).any { it is AdView && it.isShown } && AdSettings.getValue(app).adConfig.active }
            // The fixed sleep lets background threads finish. The always-true wait then idles the
            // main looper once more, so their posted results are drawn before the screenshot.
            Thread.sleep(1000)
            waitUntil { true }
            val shot = screenshot(decor, File("target/start/main-screen.png"))
            println("main screen: " + shot.absolutePath)
            println("store name from the stats server: " + AdSettings.getValue(app).adConfig.storeName +
                "; installs reported: " + server.installCount())

            // create() runs the service's onCreate. From then on frames run only when runFrame is
            // called.
            val wallpaper = Robolectric.buildService(LwLauncher::class.java).create().get()
            var frames = 0
            // Reads the scene's private backLoaded flag by reflection. Frames run 10 ms apart
            // until the flag is set, up to 600 of them, and then 60 more render with the
            // background in place.
            while (frames < 600 && !(Gdx.app.applicationListener as LwLauncher.GalaxyScene).let { scene ->
                    LwLauncher.GalaxyScene::class.java.getDeclaredField("backLoaded").apply { isAccessible = true }.getBoolean(scene) }) {
                wallpaper.runFrame()
                frames++
                Thread.sleep(10)
            }
            repeat(60) { wallpaper.runFrame() }
            println("live wallpaper: " + Gdx.graphics.width + "x" + Gdx.graphics.height + ", background drawn after " +
                frames + " frames, then 60 frames of stars and galaxy")
        } finally {
            server.stop()
        }
    }
}
