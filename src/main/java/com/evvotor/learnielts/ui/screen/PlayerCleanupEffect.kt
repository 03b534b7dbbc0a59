/*
 * Returned from a DisposableEffect so that, when the effect leaves composition, the view model's
 * player resources get cleaned up.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult

import com.evvotor.learnielts.viewmodel.Cet4ViewModel

class PlayerCleanupEffect(private val cet4ViewModel: Cet4ViewModel) :
    DisposableEffectResult {
    override fun dispose() {
        cet4ViewModel.cleanupPlayerResources()
    }
}
