/*
 * A stateless DisposableEffectResult, so one instance can serve any effect; disposal just calls
 * AudioPlayer.stop().
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.evvotor.learnielts.utils.AudioPlayer

// DisposableEffect 释放时停止音频播放
class AudioStopEffect : DisposableEffectResult {
    override fun dispose() {
        AudioPlayer.stop()
    }
}
