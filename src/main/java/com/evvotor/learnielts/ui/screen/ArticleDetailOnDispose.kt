/*
 * Stops both the view model's ExoPlayer and the shared AudioPlayer when the Compose effect
 * returning this result is disposed, logging first.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log

import androidx.compose.runtime.DisposableEffectResult

import com.evvotor.learnielts.utils.AudioPlayer
import com.evvotor.learnielts.viewmodel.ArticleViewModel

class ArticleDetailOnDispose(
    private val articleViewModel: ArticleViewModel
) : DisposableEffectResult {
    override fun dispose() {
        Log.d("AudioDebug", "ArticleDetailScreen leaving, stopping all players.")
        articleViewModel.exoPlayer.stop()
        AudioPlayer.stop()
    }
}
