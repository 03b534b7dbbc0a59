/*
 * Renders one paragraph of a paged chapter as a line that is highlighted while active and seeks
 * playback to its beginTime when tapped.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.evvotor.learnielts.data.model.Paragraph
import com.evvotor.learnielts.viewmodel.AudioBookViewModel

@Composable
fun LazyItemScope.ParagraphItem(
    index: Int,
    items: List<Paragraph>,
    pagerState: PagerState,
    page: Int,
    viewModel: AudioBookViewModel,
    activeParagraphIndex: State<Int>
) {
    val paragraph = items[index]
    val text = paragraph.text
    // Both checks are needed because each page's list starts at index 0, so the index alone would
    // also highlight lines on pages not shown.
    val isActive =
        pagerState.currentPage == page && index == activeParagraphIndex.value

    ParagraphLine(text, isActive) { viewModel.seekToTime(paragraph.beginTime) }

}
