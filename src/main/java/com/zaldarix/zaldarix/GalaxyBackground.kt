package com.zaldarix.zaldarix

import android.content.Context
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.sqrt

/**
 * The galaxy of the wallpaper: a turning disc with its jets, placed and sized from the settings
 * that Appearance stores for each orientation.
 */
class GalaxyBackground(context: Context, assets: AssetManager) {

    /**
     * Read at construction; later changes reach this object only through a rebuild.
     */
    private val settings = AdSettings.getValue(context)
    /**
     * Read once here; every settings screen sets AdSettings.settingsChanged, which rebuilds the scene
     * and with it this object.
     */
    private val rotation = settings.rotation.value
    private val jetsEnabled = settings.jets.value
    private val disc = loadSprite(assets, "galaxy/galaxy.png")
    private val jets = loadSprite(assets, "galaxy/jets.png")
    /**
     * Disc rotation in degrees; draw wraps it below 360.
     */
    private var angle = 0f
    /**
     * Set by the vertical drag, which keeps it within 10..65; 30 turns the disc at exactly the
     * rotation setting.
     */
    private var speed = 30f
    /**
     * Speed at touch-down; a drag adds its offset to this.
     */
    private var startSpeed = speed

    /**
     * Reads the current Gdx.graphics size, so it must run once the surface has its size.
     */
    fun layoutPieces() {
        val width = Gdx.graphics.width.toFloat()
        val height = Gdx.graphics.height.toFloat()
        // A square screen counts as landscape, as in Appearance.
        val landscape = width >= height
        // Appearance shows the stored size times 3 as a fraction of sqrt(width * height).
        val size = (if (landscape) settings.landSize.value else settings.portSize.value) * 3f * sqrt(width * height)
        val centerX = width * (if (landscape) settings.landX.value else settings.portX.value)
        // Appearance measures Y from the top; libGDX's y goes up.
        val centerY = height * (1f - (if (landscape) settings.landY.value else settings.portY.value))
        // For example, a 1080x1920 portrait screen with portSize 0.2 gives size 0.2 * 3 * 1440 =
        // 864, a disc 864 px square around the centre.
        disc.setBounds(centerX - size * 0.5f, centerY - size * 0.5f, size, size)
        // setBounds leaves the origin where it was, so it is re-centred on the new size; otherwise
        // the disc would turn about an off-centre point.
        disc.setOriginCenter()
        // The jets cross the centre upright, a tenth of the disc wide and half again as tall.
        jets.setBounds(centerX - size * 0.05f, centerY - size * 0.75f, size * 0.1f, size * 1.5f)
    }

    fun draw(batch: SpriteBatch) {
        // Degrees per frame: the rotation setting (0.1..2.0) scaled by speed / 30, e.g. 1.1 at
        // speed 60 turns 2.2 degrees a frame.
        angle = (angle + rotation * speed / 30f) % 360f
        disc.rotation = angle
        disc.draw(batch)
        // Drawn after the disc so the jets lie over it, and never rotated.
        if (jetsEnabled) jets.draw(batch)
    }

    fun getSpeed() = speed

    fun setSpeed(speed: Float) {
        this.speed = speed
    }

    fun getStartSpeed() = startSpeed

    fun setStartSpeed(startSpeed: Float) {
        this.startSpeed = startSpeed
    }

    private fun loadSprite(assets: AssetManager, path: String): Sprite {
        val parameter = TextureLoader.TextureParameter().apply {
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        }
        assets.load(path, Texture::class.java, parameter)
        // Blocks until the texture is loaded, because get() below needs it ready.
        assets.finishLoading()
        // The texture belongs to the AssetManager; the Sprite only refers to it.
        return Sprite(assets.get(path, Texture::class.java))
    }
}
