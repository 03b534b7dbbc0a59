/*
 * Animates the pager one page forward when called, checking the sentence count at the moment of
 * the call.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * 页面前进的类
 */
internal class PageAdvanceAction(
    private val pagerState: PagerState,
    private val totalSentences: State<Int>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // With 5 sentences, page 4 stays put, and 0 sentences never scrolls.
        if (pagerState.currentPage < totalSentences.value - 1) {
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }
}
