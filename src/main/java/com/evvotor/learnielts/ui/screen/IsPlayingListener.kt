/*
 * Copies each change in the player's playing status into a Compose state, which triggers
 * recomposition.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

internal class IsPlayingListener(private val isPlaying: MutableState<Boolean>) : Player.Listener {
    override fun onIsPlayingChanged(nowPlaying: Boolean) { isPlaying.value = nowPlaying }
}
