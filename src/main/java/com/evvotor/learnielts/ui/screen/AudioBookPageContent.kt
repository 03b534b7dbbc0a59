/*
 * Renders one pager page as a scrolling list of a chapter's paragraphs. It highlights the active
 * paragraph and scrolls to it whenever the active index changes. Tapping a paragraph passes that
 * paragraph's begin time to the view model.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.AudioBookDetail
import com.evvotor.learnielts.viewmodel.AudioBookViewModel

@Composable
internal fun PagerScope.AudioBookPageContent(
    index: Int,
    pagerState: PagerState,
    activeParagraphIndex: State<Int?>,
    viewModel: AudioBookViewModel,
    bookDetail: State<AudioBookDetail?>,
) {
    // Throws if the detail is still null, so pages must be composed only after the book detail has
    // loaded.
    val detail = bookDetail.value!!
    val chapter = detail.chapters.getOrNull(index)
    if (chapter != null) {
        val listState = rememberLazyListState()
        // The value is read here so that it becomes the effect key, which restarts the effect each
        // time the active paragraph changes.
        val currentActive = activeParagraphIndex.value
        // Keeps the active paragraph in view on the page that is being shown.
        LaunchedEffect(currentActive) {
            val active = activeParagraphIndex.value ?: return@LaunchedEffect
            // Only the page currently shown scrolls. An index outside this chapter is ignored; for
            // example, an active index of 7 does nothing when the chapter has five paragraphs.
            if (pagerState.currentPage == index && active in chapter.paragraphs.indices) {
                listState.animateScrollToItem(active)
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(16.dp)
        ) {
            // Each key combines the paragraph's begin time with its position. The active highlight
            // also requires this page to be the current one, so other pages show no highlight.
            itemsIndexed(
                items = chapter.paragraphs,
                key = { paragraphIndex, paragraph -> paragraph.beginTime + paragraphIndex }
            ) { paragraphIndex, paragraph ->
                AudioBookParagraphRow(
                    paragraph = paragraph,
                    isActive = pagerState.currentPage == index && activeParagraphIndex.value == paragraphIndex,
                    onTap = {
                        viewModel.onParagraphTap(paragraph.beginTime)
                    },
                    modifier = Modifier
                )
            }
        }
    }
}
