package com.zaldarix.zaldarix

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch

/**
 * Live wallpaper service whose only job is to configure the libGDX backend and run a GalaxyScene
 * as the wallpaper's application.
 */
class LwLauncher : AndroidLiveWallpaperService() {

    private lateinit var context: Context

    /**
     * The context is assigned before initialize so that GalaxyScene, which reads it in create()
     * and init(), finds it already set.
     */
    override fun onCreateApplication() {
        super.onCreateApplication()
        val config = AndroidApplicationConfiguration()
        config.useCompass = false
        config.useAccelerometer = false
        context = applicationContext
        initialize(GalaxyScene(), config)
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    inner class GalaxyScene : ApplicationAdapter(), InputProcessor {

        /**
         * The surface size from the last successful init(); renderScene compares it with
         * Gdx.graphics each frame to detect a resize.
         */
        private var width: Int = 0
        private var height: Int = 0
        /**
         * Written on the render thread, both from loadBackground and from the runnable it posts,
         * so it turns true only after the decoded background has become a texture.
         */
        private var backLoaded: Boolean = false
        private lateinit var batch: SpriteBatch
        private lateinit var background: Sprite
        private lateinit var loading: Sprite
        private var inputEnabled: Boolean = false
        private lateinit var camera: OrthographicCamera
        private var assetsLoaded: Boolean = false
        /**
         * Guards release() so it only disposes resources after init() has actually built them.
         */
        private var resourcesBuilt: Boolean = false
        private lateinit var assets: AssetManager
        private lateinit var settings: AdSettings
        private var interactiveCheck: Boolean = false
        private var paused: Boolean = false
        private var powerManager: PowerManager? = null
        private lateinit var stars: StarField
        private lateinit var galaxy: GalaxyBackground
        private var lowDetail: Boolean = false
        private lateinit var music: MusicController
        private lateinit var touchState: TapDetector
        /**
         * Evaluated while width and height are still 0, so it starts as true until init()
         * recomputes it.
         */
        private var landscape: Boolean = width >= height
        /**
         * One start position per pointer, for pointers 0 and 1 only; the touch handlers ignore
         * higher pointers.
         */
        private val touchOffsets = floatArrayOf(0f, 0f)
        private var touchControl = true

        /**
         * TapDetector must exist before init(), because init() sets its last tap time.
         */
        override fun create() {
            super.create()
            Gdx.input.setInputProcessor(this)
            touchState = TapDetector(context)
            init()
        }

        /**
         * Each frame first decides whether the screen is off, using isInteractive or isScreenOn as
         * chosen in init(); with no PowerManager yet, the screen counts as on.
         */
        override fun render() {
            super.render()
            val screenOff = when {
                powerManager == null -> false
                interactiveCheck -> !powerManager!!.isInteractive
                else -> !powerManager!!.isScreenOn
            }
            paused = screenOff
            music.setPaused(paused)
            when {
                paused -> {
                    // While the screen is off, drawing is skipped and the thread sleeps for 150
                    // ms, which slows the render loop.
                    doPause()
                    return
                }
                else -> renderScene()
            }
        }

        private fun renderScene() {
            paused = false
            // settingsChanged is a flag shared through AdSettings; it is cleared only after init()
            // has rebuilt everything from the new settings.
            if (AdSettings.settingsChanged) {
                init()
                AdSettings.settingsChanged = false
            }
            when {
                // Any change in size triggers a full rebuild; init() does nothing while the
                // reported height is 0.
                height != Gdx.graphics.getHeight() -> init()
                width != Gdx.graphics.getWidth() -> init()
            }
            Gdx.gl.glViewport(0, 0, width, height)
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f)
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
            // There are two phases. While loading, assets.update() advances the AssetManager by
            // one step each frame and the loading sprite is shown. Once update() returns true, the
            // background load starts and later frames draw the scene.
            when {
                assetsLoaded -> {
                    camera.update()
                    batch.setProjectionMatrix(camera.combined)
                    batch.begin()
                    when {
                        // The background is drawn only in full detail and only after its async
                        // load has finished. Blending is turned off for this opaque full-screen
                        // draw and back on for the stars and galaxy drawn over it.
                        !lowDetail -> when {
                            backLoaded -> {
                                batch.disableBlending()
                                background.draw(batch)
                                batch.enableBlending()
                            }
                        }
                    }
                    stars.render(batch)
                    galaxy.draw(batch)
                    batch.end()
                    music.startMusic()
                }
                else -> {
                    when {
                        assets.update() -> {
                            loadBackground()
                            assetsLoaded = true
                        }
                    }
                    batch.begin()
                    loading.draw(batch)
                    batch.end()
                }
            }
        }

        override fun resize(width: Int, height: Int) {}

        override fun dispose() {
            release()
        }

        override fun pause() {}

        override fun resume() {}

        /**
         * Stores the release position in TapDetector's down-position array; returning false leaves
         * the event unconsumed.
         */
        override fun touchUp(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            touchState.getDownPosition()[0] = x
            touchState.getDownPosition()[1] = y
            return false
        }

        /**
         * Records where the touch started as a fraction of screen height, and copies the current
         * galaxy speed into the start speed, so touchDragged can measure from this point.
         */
        override fun touchDown(x: Int, y: Int, pointer: Int, button: Int): Boolean {
            when {
                touchControl -> when {
                    pointer < 2 -> {
                        touchOffsets[pointer] = y.toFloat() / height.toFloat()
                        val speed = galaxy.getSpeed()
                        galaxy.setStartSpeed(speed)
                    }
                }
            }
            when {
                inputEnabled -> touchState.onTouch(x, y, pointer)
            }
            return false
        }

        override fun touchDragged(x: Int, y: Int, pointer: Int): Boolean {
            when {
                touchControl -> when {
                    pointer < 2 -> {
                        // Vertical drag since touch-down, as a fraction of screen height; upward
                        // drags give a positive offset. Example: down at 0.6, now at 0.5 gives
                        // 0.1, times 20 adds 2 to the speed at touch-down.
                        val offset = touchOffsets[pointer] - (y.toFloat() / height.toFloat())
                        val current = galaxy.getStartSpeed()
                        val target = current + offset * 20f
                        // The new speed is applied only when it lies strictly between 10 and 65;
                        // otherwise the last valid speed stays. Example: start speed 60 with an
                        // upward drag of 0.3 gives 66, which is ignored.
                        when {
                            target > 10f -> when {
                                target < 65f -> {
                                    galaxy.setSpeed(target)
                                }
                            }
                        }
                    }
                }
            }
            return false
        }

        override fun mouseMoved(screenX: Int, screenY: Int): Boolean {
            return false
        }

        override fun keyDown(keycode: Int): Boolean {
            return false
        }

        override fun keyUp(keycode: Int): Boolean {
            return false
        }

        override fun keyTyped(character: Char): Boolean {
            return false
        }

        /**
         * Unlike the other handlers, this one returns true and so consumes scroll events.
         */
        override fun scrolled(amountX: Float, amountY: Float): Boolean {
            return true
        }

        private fun init() {
            when {
                Gdx.graphics.getHeight() != 0 -> {
                    // Previous assets, batch, music and background are freed before new ones
                    // replace them, also while a load is still running.
                    release()
                    height = Gdx.graphics.getHeight()
                    width = Gdx.graphics.getWidth()
                    backLoaded = false
                    assets = AssetManager()
                    settings = AdSettings.getValue(context)
                    // isInteractive exists from API 20; older devices fall back to isScreenOn in
                    // render().
                    interactiveCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                    powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    batch = SpriteBatch()
                    inputEnabled = settings.doubleTapOpensSettings.value
                    touchControl = settings.touch.value
                    landscape = width >= height
                    // A background index of 3 selects low detail: no background image is loaded or
                    // drawn.
                    lowDetail = settings.bgnIndex.value == 3
                    // The loading sprite is centred and its height is 15% of the screen height,
                    // its width 40% of that. createSprite blocks until the sprite is loaded, so it
                    // can be shown on the first frame.
                    loading = createSprite("drawables/loading.png", width * 0.5f, height * 0.5f, height * 0.15f, height * 0.15f * 0.4f)
                    stars = StarField(assets)
                    galaxy = GalaxyBackground(context, assets)
                    music = MusicController(context)
                    camera = OrthographicCamera(width.toFloat(), height.toFloat())
                    // The depth range spans four screen heights on each side of zero. Example: for
                    // a height of 1920, near is -7680 and far is 7680.
                    camera.near = -height * 4.0f
                    camera.far = height * 4.0f
                    // Shifting the camera by half the screen puts the world origin at the
                    // bottom-left corner, so one world unit equals one pixel.
                    camera.translate(width * 0.5f, height * 0.5f, 0f)
                    camera.update()
                    touchState.setLastTapTime(SystemClock.uptimeMillis() + 1000)
                    settings.setTimeout(SystemClock.uptimeMillis())
                    resourcesBuilt = true
                    System.gc()
                }
            }
        }

        private fun doPause() {
            paused = true
            try {
                Thread.sleep(150L)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Each dispose is guarded by isInitialized, because the fields may not be set yet.
         * Resetting assetsLoaded sends renderScene back to the loading phase.
         */
        private fun release() {
            when {
                resourcesBuilt -> {
                    when {
                        ::assets.isInitialized -> assets.dispose()
                    }
                    when {
                        ::batch.isInitialized -> batch.dispose()
                    }
                    when {
                        ::music.isInitialized -> music.stop()
                    }
                    when {
                        ::background.isInitialized -> background.texture.dispose()
                    }
                    assetsLoaded = false
                    resourcesBuilt = false
                }
            }
        }

        /**
         * Decodes the bitmap on a new thread, then posts the texture creation back to the render
         * thread, where the GL context lives. The path is "backs/l/" or "backs/p/" plus the index;
         * for example, landscape with index 2 gives "backs/l/2".
         */
        private fun loadBackground() {
            when {
                !lowDetail -> run {
                    Thread({
                        backLoaded = false
                        val loader = BackgroundLoader() // Create an instance of BackgroundLoader
                        val bitmap = loader.loadBitmap(context, "backs/" + (if (landscape) "l/" else "p/") + settings.bgnIndex.value)
                        Gdx.app.postRunnable(Runnable {
                            background = Sprite(loader.toTexture(bitmap))
                            background.setBounds(0f, 0f, width.toFloat(), height.toFloat())
                            backLoaded = true
                        })
                    }).start()
                }
            }
            // Runs on the render thread as soon as the assets finish, in both detail modes,
            // without waiting for the background.
            galaxy.layoutPieces()
        }

        /**
         * Here x and y give the centre of the sprite. Example: on 1080×1920 the loading sprite is
         * 288×115.2 and centred at (540, 960), so its corner is at (396, 902.4).
         */
        private fun createSprite(fileName: String, x: Float, y: Float, width: Float, height: Float): Sprite {
            val parameter = TextureLoader.TextureParameter()
            parameter.magFilter = Texture.TextureFilter.Linear
            parameter.minFilter = Texture.TextureFilter.Linear
            assets.load(fileName, Texture::class.java, parameter)
            // finishLoading blocks until everything queued is loaded. When it is called from
            // init(), only this texture is queued, because StarField and GalaxyBackground receive
            // the manager afterwards.
            assets.finishLoading()
            val texture = assets.get(fileName, Texture::class.java)
            val sprite = Sprite(texture)
            sprite.setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
            return sprite
        }
    }
}
