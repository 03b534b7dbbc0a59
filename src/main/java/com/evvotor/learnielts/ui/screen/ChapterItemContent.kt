/*
 * Shows one chapter title as a full-width, centred, tappable row. Tapping it scrolls the pager to
 * that chapter's page, hides the bottom sheet, and then clears the sheet flag.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.AudioBookChapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun LazyItemScope.ChapterItemContent(
    items: List<AudioBookChapter>,
    index: Int,
    scope: CoroutineScope,
    pagerState: PagerState,
    sheetState: SheetState,
    showBottomSheet: MutableState<Boolean>
) {
    // The index must lie within items, or the lookup throws.
    val chapter = items[index]
    val chapterTitle = chapter.chapterTitle
    Text(
        text = chapterTitle,
        modifier = Modifier.fillMaxWidth().clickable {
            // The page scroll finishes before the hide animation starts, because both calls
            // suspend in order inside one coroutine.
            scope.launch {
                pagerState.animateScrollToPage(index)
                sheetState.hide()
            }.invokeOnCompletion {
                // This runs once the coroutine ends, including on cancellation. The flag is
                // cleared only when the sheet is really hidden, so it stays set if hiding did not
                // finish.
                if (!sheetState.isVisible) {
                    showBottomSheet.value = false
                }
            }
        }.padding(horizontal = 16.dp, vertical = 14.dp),
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.titleMedium
    )
}
