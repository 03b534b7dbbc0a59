/*
 * Shows today's new words for a plan as a card titled with the plan name. A tap sends the
 * session's new-word list with the chosen music item.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.utils.PlanInfo

/**
 * 新学单词项
 */
@Composable
internal fun LazyItemScope.WordSourceNewWordsItem(
    plan: PlanInfo,
    newWordsCount: Int,
    session: DailySessionResponse?,
    onSourceSelected: (WordFlashMusicItem, List<String>) -> Unit,
    selectedMusic: WordFlashMusicItem
) {
    val title = "${plan.planName} - 今日新学"
    val onClick: () -> Unit = remember(session, onSourceSelected, selectedMusic) {
        {
            // With no session or no newWords, the tap does nothing. The count on the card comes
            // from newWordsCount, not from this list.
            session?.newWords?.let { onSourceSelected(selectedMusic, it) }
        }
    }
    
    WordSourceCard(
        title = title,
        count = newWordsCount,
        onClick = onClick
    )
}
