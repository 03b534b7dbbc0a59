/*
 * Animates a page's paragraph list to its active paragraph, and does nothing unless that page is
 * the pager's current one.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

import com.evvotor.learnielts.data.model.AudioBookChapter

suspend fun scrollToActiveParagraph(
    pagerState: PagerState,
    page: Int,
    chapter: AudioBookChapter,
    paragraphListState: LazyListState,
    activeParagraphIndex: State<Int>
) {
    // -1 means no active paragraph, and the size check skips any index past this chapter's
    // paragraphs, so no scroll is tried out of range.
    if (pagerState.currentPage == page && activeParagraphIndex.value != -1 && activeParagraphIndex.value < chapter.paragraphs.size) {
        paragraphListState.animateScrollToItem(
            index = activeParagraphIndex.value,
            scrollOffset = -200 // leave some space above the active paragraph
        )
    }
}
