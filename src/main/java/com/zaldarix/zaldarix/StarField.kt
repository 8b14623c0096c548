/*
 * Draws an animated field of 60 twinkling stars using parallel per-star arrays indexed by star
 * number. Each call to render advances every star one frame through a cycle: respawn (0), fade in
 * (1), twinkle (2), fade out (3), then back to respawn. Timing counts frames, not elapsed time.
 * Only three Sprite objects exist, one per texture, and stars share them by moving and re-tinting
 * one just before drawing it.
 */
package com.zaldarix.zaldarix

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.AssetManager
import com.badlogic.gdx.assets.loaders.TextureLoader
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Sprite
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import kotlin.math.sqrt
import kotlin.random.Random

class StarField(assetManager: AssetManager) {

    private val starCount = 60
    private val screenWidth = Gdx.graphics.width
    private val screenHeight = Gdx.graphics.height

    private val random = Random
    private val xPositions = FloatArray(starCount) { random.nextFloat() * screenWidth }
    private val yPositions = FloatArray(starCount) { random.nextFloat() * screenHeight }
    private val brightness = FloatArray(starCount) { random.nextFloat() }
    /**
     * Alpha change per frame of 0.01..0.02, so a full fade from 0 to 1 takes roughly 50 to 100
     * frames.
     */
    private val fadeSpeed = FloatArray(starCount) { random.nextFloat() * 0.01f + 0.01f }
    private val brightnessStep = FloatArray(starCount)
    private val brightnessTarget = FloatArray(starCount)
    /**
     * Stars start at random states and timers, so they are already spread across the cycle on the
     * first frame.
     */
    private val frameTimers = IntArray(starCount) { random.nextInt(300) }
    private val frameLimits = IntArray(starCount) { random.nextInt(300) }
    private val states = IntArray(starCount) { random.nextInt(4) }
    private val fadePhases = IntArray(starCount)
    private val textureCount = 3
    private val textureIndices = IntArray(starCount) { random.nextInt(textureCount) }

    private val sprites: Array<Sprite>

    init {
        // Size scales with the screen area, e.g. 1920x1080 gives sqrt(2073600) = 1440, times 0.04
        // = 57.6 pixels square.
        val starSize = sqrt((screenWidth * screenHeight).toFloat()) * 0.04f
        sprites = Array(textureCount) {i ->
            loadSprite(assetManager, "stars/$i.png", 0f, 0f, starSize, starSize)
        }
        sprites.forEach { it.setOriginCenter() }
    }

    fun render(batch: SpriteBatch) {
        for (i in 0 until starCount) {
            when (states[i]) {
                // This state draws nothing, so a respawning star is invisible for one frame.
                0 -> { // Новая случайная скорость, текстура и позиция
                    fadeSpeed[i] = random.nextFloat() * 0.01f + 0.01f
                    textureIndices[i] = random.nextInt(textureCount)
                    xPositions[i] = random.nextFloat() * screenWidth
                    yPositions[i] = random.nextFloat() * screenHeight
                    states[i]++
                }

                1 -> { // Плавное появление
                    // Fades in from whatever brightness the star has, which is 0 after a fade out
                    // but random for stars that start in this state.
                    brightness[i] += fadeSpeed[i]
                    if (brightness[i] >= 1.0f) {
                        brightness[i] = 1.0f
                        frameLimits[i] = random.nextInt(350) + 150 // Новый случайный лимит (150..499 кадров)
                        fadePhases[i] = 0 // Сброс фаз затухания
                        states[i]++ // Переход к мерцанию
                    }
                    drawStar(batch, i)
                }

                2 -> { // Мерцание
                    frameTimers[i]++
                    updateFade(i)
                    // The first twinkle period also counts from the random initial timer, so it
                    // can be shorter than the limit set here.
                    if (frameTimers[i] > frameLimits[i]) {
                        frameTimers[i] = 0 // Сбрасываем таймер
                        states[i]++
                    }
                    drawStar(batch, i)
                }

                3 -> { // Плавное исчезновение
                    brightness[i] -= fadeSpeed[i]
                    if (brightness[i] <= 0.0f) {
                        brightness[i] = 0.0f
                        states[i] = 0 // Перемещаем в новую позицию
                    }
                    drawStar(batch, i)
                }
            }
        }
    }

    private fun updateFade(i: Int) {
        when (fadePhases[i]) {
            0 -> {
                brightnessTarget[i] = random.nextFloat() * 0.695f + 0.3f // 0.3..0.995
                // Step is 5% of the gap and fixed until the target is reached, giving a linear
                // approach in about 20 frames. E.g. from 1.0 to target 0.5 the step is 0.025. A
                // positive step dims the star, and a negative one brightens it when subtracted.
                brightnessStep[i] = (brightness[i] - brightnessTarget[i]) * 0.05f
                fadePhases[i]++
            }

            1 -> {
                if (brightnessStep[i] > 0) {
                    brightness[i] -= brightnessStep[i]
                    if (brightness[i] <= brightnessTarget[i]) {
                        brightness[i] = brightnessTarget[i]
                        fadePhases[i]--
                    }
                } else {
                    brightness[i] -= brightnessStep[i]
                    if (brightness[i] >= brightnessTarget[i]) {
                        brightness[i] = brightnessTarget[i]
                        fadePhases[i]--
                    }
                }
            }
        }
    }

    private fun drawStar(batch: SpriteBatch, i: Int) {
        // The sprite is shared, so position and alpha must be set right before each draw.
        val sprite = sprites[textureIndices[i]]
        sprite.setPosition(xPositions[i], yPositions[i])
        sprite.setAlpha(brightness[i])
        sprite.draw(batch)
    }

    private fun loadSprite(assetManager: AssetManager, path: String, x: Float, y: Float, width: Float, height: Float): Sprite {
        val parameter = TextureLoader.TextureParameter().apply {
            minFilter = Texture.TextureFilter.Linear
            magFilter = Texture.TextureFilter.Linear
        }
        assetManager.load(path, Texture::class.java, parameter)
        // Blocks until every queued asset is loaded, so the get below always finds the texture.
        assetManager.finishLoading()
        return Sprite(assetManager.get(path, Texture::class.java)).apply {
            // Centers the sprite on (x, y), but drawStar later overrides the position, so each
            // star's bottom-left corner sits at its stored coordinates.
            setBounds(x - width * 0.5f, y - height * 0.5f, width, height)
        }
    }
}
