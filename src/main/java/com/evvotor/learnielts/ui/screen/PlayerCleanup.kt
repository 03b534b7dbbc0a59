/*
 * Returned from a DisposableEffect, asks Cet6ViewModel to release its player resources once the
 * effect is disposed.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.evvotor.learnielts.viewmodel.Cet6ViewModel

class PlayerCleanup(private val cet6ViewModel: Cet6ViewModel) : DisposableEffectResult {
    override fun dispose() {
        cet6ViewModel.cleanupPlayerResources()
    }
}
