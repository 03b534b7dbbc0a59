/*
 * Works like the new-words card, but it is titled for today's review and passes the session's
 * review words on tap.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.PlanInfo

/**
 * 复习单词项
 */
@Composable
internal fun LazyItemScope.WordSourceReviewWordsItem(
    plan: PlanInfo,
    reviewWordsCount: Int,
    session: DailySessionResponse?,
    onSourceSelected: (WordFlashMusicItem, List<String>) -> Unit,
    selectedMusic: WordFlashMusicItem
) {
    val title = "${plan.planName} - 今日复习"
    // Remembered on session, callback and music, so a changed session yields a new handler instead
    // of a stale one.
    val onClick: () -> Unit = remember(session, onSourceSelected, selectedMusic) {
        {
            // A null session or null reviewWords makes the tap a no-op.
            session?.reviewWords?.let { onSourceSelected(selectedMusic, it) }
        }
    }
    
    WordSourceCard(
        title = title,
        count = reviewWordsCount,
        onClick = onClick
    )
}
