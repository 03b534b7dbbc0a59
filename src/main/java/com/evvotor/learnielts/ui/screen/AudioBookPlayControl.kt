/*
 * Shows one centered play/pause button for the audiobook that drives the view model's exoPlayer
 * directly. Both the icon and the click read isPlaying, and the click itself never writes it, so
 * the button stays correct only while that state follows the player.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.viewmodel.AudioBookViewModel

@Composable
fun AudioBookPlayControl(isPlaying: State<Boolean>, viewModel: AudioBookViewModel) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Decides at click time, not at composition: pause when isPlaying is true, play otherwise.
        IconButton(
            onClick = {
                if (isPlaying.value) viewModel.exoPlayer.pause() else viewModel.exoPlayer.play()
            }
        ) {
            // Reading isPlaying.value during composition makes the icon recompose when the
            // playback state changes.
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = "Play/Pause",
                modifier = Modifier.size(48.dp)
            )
        }
    }

}
