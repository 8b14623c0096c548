/*
 * Runs the live wallpaper service LwLauncher under Robolectric one frame at a time and inspects
 * its GalaxyScene through reflection on private fields such as assetsLoaded, backLoaded, galaxy
 * and angle. start builds the service and renders a first frame, after which the scene is read
 * from Gdx.app as the libGDX application listener. Most tests then wait with framesUntil, because
 * assets and the background picture finish loading only after some frames. Touches, surface sizes,
 * screen state and settings changes are fed in between frames, and results are read from the
 * galaxy, the camera, the batch, the music and the recorded started activities.
 */
package com.zaldarix.zaldarix

import android.os.PowerManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.math.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class LwLauncherTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var settings: AdSettings
    private lateinit var service: LwLauncher
    private lateinit var scene: LwLauncher.GalaxyScene

    @Before
    fun setUp() {
        // Each test starts from reset settings, and the values it sets before start are read by
        // the scene that start builds.
        resetAppState()
        settings = AdSettings.getValue(app)
    }

    private fun start() {
        service = Robolectric.buildService(LwLauncher::class.java).create().get()
        // The scene is read from Gdx.app only after the first frame has run.
        service.runFrame()
        scene = Gdx.app.applicationListener as LwLauncher.GalaxyScene
    }

    private fun frames(count: Int) = repeat(count) { service.runFrame() }

    private fun framesUntil(done: () -> Boolean) {
        // Polls up to 300 frames with a 10 ms real sleep each, giving background loading time, and
        // fails with a message if the condition is still false.
        repeat(300) {
            if (done()) return
            service.runFrame()
            Thread.sleep(10)
        }
        assertTrue("not reached in 300 frames", done())
    }

    private fun startLoaded() {
        start()
        framesUntil { scene.get<Boolean>("assetsLoaded") }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.get(name: String): T =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private val galaxy get() = scene.get<GalaxyBackground>("galaxy")
    /**
     * Null until MusicController has created the music.
     */
    private val music get() = scene.get<MusicController>("music").get<Music?>("music")

    private fun drag(fromY: Int, toY: Int) {
        service.touchDown(100, fromY, 0)
        service.touchDragged(100, toY, 0)
        service.touchUp(100, toY, 0)
        // Each gesture ends with one frame before the test reads its effect.
        service.runFrame()
    }

    private fun tap(x: Int = 150) {
        service.touchDown(x, 200, 0)
        service.touchUp(x, 200, 0)
        service.runFrame()
    }

    @Test
    fun firstFrameShowsOnlyTheCentredLoadingSprite() {
        start()
        val width = Gdx.graphics.width.toFloat()
        val height = Gdx.graphics.height.toFloat()
        val loading = scene.get<Sprite>("loading")
        // One texture drawn, and the galaxy not yet turned: only the loading sprite was drawn.
        assertEquals(1, scene.get<SpriteBatch>("batch").renderCalls)
        assertEquals(0f, galaxy.get<Float>("angle"))
        assertEquals(width / 2, loading.x + loading.width / 2, 0.5f)
        assertEquals(height / 2, loading.y + loading.height / 2, 0.5f)
        // The loading sprite's width is 15% of the screen height.
        assertEquals(height * 0.15f, loading.width, 0.5f)
        assertFalse(scene.get<Boolean>("backLoaded"))
        // Ends once the galaxy has turned, so the test also shows that loading completes.
        framesUntil { galaxy.get<Float>("angle") > 0f }
    }

    @Test
    fun backgroundIsPostedForIndexes0To2AndNoneFor3() {
        for (index in 0..2) {
            settings.bgnIndex.value = index
            // A new service is built for each index, and each background must fill the screen
            // exactly.
            start()
            framesUntil { scene.get<Boolean>("backLoaded") }
            val background = scene.get<Sprite>("background")
            assertEquals(Gdx.graphics.width.toFloat(), background.width)
            assertEquals(Gdx.graphics.height.toFloat(), background.height)
        }
        // For index 3 backLoaded is still false after loading and 20 more frames.
        settings.bgnIndex.value = 3
        startLoaded()
        repeat(20) { service.runFrame(); Thread.sleep(10) }
        assertFalse(scene.get<Boolean>("backLoaded"))
    }

    @Test
    fun starsChangeState() {
        startLoaded()
        val stars = scene.get<StarField>("stars")
        // clone keeps the starting states, since the field is the live array the stars change.
        val before = stars.get<IntArray>("states").clone()
        frames(150)
        assertFalse(before.contentEquals(stars.get<IntArray>("states")))
    }

    @Test
    fun galaxyIsPlacedAndSizedFromTheSettingsOfEachOrientation() {
        settings.portX.value = 0.25f
        settings.portY.value = 0.2f
        settings.portSize.value = 0.2f
        settings.landX.value = 0.7f
        settings.landY.value = 0.6f
        settings.landSize.value = 0.1f
        startLoaded()
        assertGalaxy(0.25f, 0.2f, 0.2f)
        // 800 by 480 is wider than tall, so after the rebuild the landscape settings apply.
        service.setSurfaceSize(800, 480)
        service.runFrame()
        framesUntil { scene.get<Boolean>("assetsLoaded") }
        assertGalaxy(0.7f, 0.6f, 0.1f)
    }

    /** Checks, through the scene camera, where the background's corners and the disc's centre land on the screen. */
    private fun assertGalaxy(x: Float, yFromTop: Float, size: Float) {
        framesUntil { scene.get<Boolean>("backLoaded") }
        val width = Gdx.graphics.width.toFloat()
        val height = Gdx.graphics.height.toFloat()
        val combined = scene.get<OrthographicCamera>("camera").combined
        // Pixels from the screen's bottom left corner.
        fun assertOnScreen(screenX: Float, screenY: Float, sceneX: Float, sceneY: Float) {
            // prj maps a scene point to device coordinates in -1..1, and (point + 1) / 2 scales
            // that to pixels, e.g. 0 becomes half the width.
            val point = Vector3(sceneX, sceneY, 0f).prj(combined)
            assertEquals(screenX, (point.x + 1) / 2 * width, 0.5f)
            assertEquals(screenY, (point.y + 1) / 2 * height, 0.5f)
        }
        val background = scene.get<Sprite>("background")
        assertOnScreen(0f, 0f, background.x, background.y)
        assertOnScreen(width, height, background.x + background.width, background.y + background.height)
        val disc = galaxy.get<Sprite>("disc")
        // Y is given from the top: yFromTop 0.2 on a screen 800 px tall puts the disc centre 640
        // px up.
        assertOnScreen(width * x, height * (1 - yFromTop), disc.x + disc.width / 2, disc.y + disc.height / 2)
        // The disc's side is size times 3 times sqrt(width * height), e.g. portSize 0.2 gives 0.6
        // times that root.
        assertEquals(size * 3 * sqrt(width * height), disc.width, 0.5f)
    }

    @Test
    fun settingsChangeOrNewSurfaceSizeRebuilds() {
        startLoaded()
        framesUntil { scene.get<Boolean>("backLoaded") }
        val background = scene.get<Sprite>("background").texture
        val first = galaxy
        // One frame with settingsChanged set rebuilds the scene, clears the flag and yields a new
        // GalaxyBackground.
        AdSettings.settingsChanged = true
        service.runFrame()
        assertFalse(AdSettings.settingsChanged)
        val second = galaxy
        assertNotSame(first, second)
        // A texture handle of 0 after the rebuild shows the old background texture was disposed.
        assertEquals(0, background.textureObjectHandle) // the old background is freed
        service.setSurfaceSize(400, 300)
        service.runFrame()
        assertNotSame(second, galaxy)
        assertEquals(400, scene.get<Int>("width"))
    }

    @Test
    fun verticalDragChangesSpeedWithin10To65OnlyWithTouchOn() {
        startLoaded()
        val height = Gdx.graphics.height
        // Each pair is the touch y at start and end; touch y grows downward, so height to 0 is an
        // upward drag.
        val speeds = listOf(height to 0, height to 0, 0 to height, 0 to height).map { (from, to) ->
            drag(from, to)
            galaxy.getSpeed()
        }
        // A full-height drag adds or takes 20; a result outside 10..65 is dropped.
        assertEquals(listOf(50f, 50f, 30f, 30f), speeds)

        // With touch off, a fresh scene leaves the speed at its starting 30 after the same drag.
        settings.touch.value = false
        startLoaded()
        drag(height, 0)
        assertEquals(30f, galaxy.getSpeed())
    }

    @Test
    fun doubleTapOpensTheSettingsOnceOnlyWithShowThisOn() {
        startLoaded()
        // Two double taps, 2 s apart, with 100 ms between the taps of each; only one settings
        // launch may be recorded.
        repeat(2) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
            tap()
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            tap()
        }
        assertEquals(SettingsMain::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertNull(shadowOf(app).nextStartedActivity)

        settings.isReady = false
        // Both values are changed before startLoaded builds the next scene, which reads them.
        settings.doubleTapOpensSettings.value = false
        startLoaded()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tap()
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        tap()
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun doubleTapNeedsBothTapsWithin250MsAndCloseTogether() {
        startLoaded()
        // Moving the clock 2 s keeps earlier taps out of the double-tap window.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
        tap()
        ShadowSystemClock.advanceBy(Duration.ofMillis(300))
        tap() // too late: starts a new window
        ShadowSystemClock.advanceBy(Duration.ofMillis(100))
        // x 150 plus a tenth of the width is a tenth of the width away from the previous tap at x
        // 150.
        tap(150 + Gdx.graphics.width / 10) // in time, but a tenth of the width away
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun screenOffPausesRenderingAndMusic() {
        // MusicController reads sound once when it is built, so it is set before the scene starts.
        settings.sound.value = true
        startLoaded()
        frames(2)
        assertTrue(music!!.isPlaying)
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        // While the screen is not interactive, frames leave the angle unchanged and the music
        // paused; turning it back on resumes both.
        power.setIsInteractive(false)
        service.runFrame()
        val angle = galaxy.get<Float>("angle")
        frames(2)
        assertEquals(angle, galaxy.get<Float>("angle"))
        assertFalse(music!!.isPlaying)
        power.setIsInteractive(true)
        frames(2)
        assertNotEquals(angle, galaxy.get<Float>("angle"))
        assertTrue(music!!.isPlaying)
    }

    @Test
    fun musicPlaysOnlyWithSoundOn() {
        startLoaded()
        frames(3)
        assertNull(music)
        settings.sound.value = true
        // settingsChanged forces a rebuild, and the new MusicController reads the new sound value.
        AdSettings.settingsChanged = true
        service.runFrame()
        framesUntil { scene.get<Boolean>("assetsLoaded") }
        // One more frame after loading runs before the music is checked.
        frames(1)
        assertTrue(music!!.isPlaying)
    }
}
