package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.viewmodel.ArticleViewModel

// Renders one article row followed by a thin divider.
internal fun itemContent(
    items: List<Any?>,
    articleViewModel: ArticleViewModel,
    onArticleClick: (ArticleSnippet) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val snippet = items[index] as ArticleSnippet
    val action = remember(onArticleClick, snippet) {
        { onArticleClick(snippet) }
    }
    ArticleRowItem(
        snippet,
        articleViewModel,
        action
    )
    Divider(
        thickness = 1.dp,
        color = Color.Gray.copy(alpha = 0.2f)
    )
}
