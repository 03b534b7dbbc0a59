/*
 * Builds a scrolling list of an audiobook's chapters with one ChapterRow per chapter, composed
 * lazily. It passes the coroutine scope, the pager state, the sheet state and the sheet-visibility
 * flag down to each row.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.AudioBookDetail

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ColumnScope.AudioBookDetailSheetContent(
    bookDetail: State<AudioBookDetail?>,
    scope: CoroutineScope,
    pagerState: PagerState,
    sheetState: SheetState,
    showBottomSheet: MutableState<Boolean>,
) {
    // Adds 32 dp of space after the last chapter row.
    LazyColumn(
        contentPadding = PaddingValues(bottom = 32.dp),
    ) {
        // bookDetail.value is force-unwrapped, so this must only be composed once the detail is
        // non-null, or it throws. The item index is ignored.
        itemsIndexed(
            bookDetail.value!!.chapters,
        ) { _, chapter ->
            ChapterRow(chapter, scope, pagerState, sheetState, showBottomSheet)
        }
    }
}
