/*
 * Back button that stops and releases the audiobook player before it runs the caller's back
 * action.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.evvotor.learnielts.viewmodel.AudioBookViewModel

@Composable
internal fun BackButton(viewModel: AudioBookViewModel, onBack: () -> Unit) {
    // The click lambda is recreated only when viewModel or onBack changes.
    IconButton(onClick = remember(viewModel, onBack) { { viewModel.stopAndReleasePlayer(); onBack() } }) { AudioBookDetailBackIcon() }
}
