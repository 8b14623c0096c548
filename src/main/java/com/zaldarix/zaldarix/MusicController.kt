package com.zaldarix.zaldarix

import android.content.Context
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music

/**
 * The wallpaper's looping music, played only while the sound setting is on.
 */
class MusicController(context: Context) {

    /**
     * Read once; turning sound on or off needs a new MusicController.
     */
    private val soundOn = AdSettings.getValue(context).sound.value
    private var music: Music? = null

    /**
     * Called every frame; only the first call with sound on loads and starts the music.
     */
    fun startMusic() {
        if (soundOn && music == null) {
            music = Gdx.audio.newMusic(Gdx.files.internal("music/galaxy.wav")).apply {
                isLooping = true
                play()
            }
        }
    }

    fun setPaused(paused: Boolean) {
        // Does nothing before startMusic has loaded the music, or after stop.
        val music = music ?: return
        if (paused && music.isPlaying) music.pause()
        if (!paused && !music.isPlaying) music.play()
    }

    fun stop() {
        music?.dispose()
        // Nulling the field lets a later startMusic load the music afresh.
        music = null
    }
}
