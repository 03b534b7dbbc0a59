/*
 * Returned from a DisposableEffect so that leaving composition or changing keys calls cleanup on
 * the follow-read view model.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.evvotor.learnielts.viewmodel.FollowReadViewModel

/**
 * 清理ViewModel的类
 */
class ViewModelCleanupEffect(
    private val followReadViewModel: FollowReadViewModel
) : DisposableEffectResult {
    override fun dispose() {
        followReadViewModel.cleanup()
    }
}
