/*
 * Renders the top news story as a card for the snippet, followed by 16 dp of space. It then draws
 * a divider at 0.4 alpha, darker than the 0.2 alpha dividers between ordinary article rows.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.ui.component.DailyTopNewsCard
import com.evvotor.learnielts.viewmodel.ArticleViewModel

internal class TopNewsItemContent(
    private val snippet: ArticleSnippet,
    private val onArticleClick: (ArticleSnippet) -> Unit,
    private val articleViewModel: ArticleViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A click always opens this top story.
        val onClick = remember(onArticleClick, snippet) {
            { onArticleClick(snippet) }
        }
        // The click handler is remembered on the callback and the snippet, so the card gets a
        // stable lambda until either of them changes.
        DailyTopNewsCard(snippet, onClick, articleViewModel)
        Spacer(modifier = Modifier.height(16.dp))
        Divider(
            thickness = 1.dp,
            color = Color.Gray.copy(alpha = 0.4f)
        )
    }
}
