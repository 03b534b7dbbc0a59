/*
 * Disposal result that stops and releases the view model's player when its effect leaves the
 * composition.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.evvotor.learnielts.viewmodel.AudioBookViewModel

internal class StopPlayerOnDispose(private val viewModel: AudioBookViewModel) : DisposableEffectResult {
    override fun dispose() { viewModel.stopAndReleasePlayer() }
}
