/*
 * Stops, then releases, the wrapped MediaPlayer when a Compose DisposableEffect that returns this
 * result leaves composition.
 */
package com.evvotor.learnielts.ui.screen

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult

class MediaPlayerDisposableEffect(private val mediaPlayer: MediaPlayer) : DisposableEffectResult {
    override fun dispose() {
        mediaPlayer.stop()
        mediaPlayer.release()
    }
}
