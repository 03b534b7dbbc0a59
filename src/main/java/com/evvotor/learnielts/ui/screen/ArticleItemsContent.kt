/*
 * Renders one row of the article list by its index. It skips the row that repeats the news tab's
 * top story, and draws a faint divider under every other row.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.viewmodel.ArticleViewModel

class ArticleItemsContent(
    private val items: List<Any?>,
    private val isNewsTabSelected: Boolean,
    private val topNewsArticle: ArticleSnippet?,
    private val articleViewModel: ArticleViewModel,
    private val onArticleClick: (ArticleSnippet) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry must be an ArticleSnippet, because any other type, or null, makes this cast
        // throw.
        val item: ArticleSnippet = items.get(index) as ArticleSnippet
        // On the news tab the top story is already shown above the list.
        if (!isNewsTabSelected || topNewsArticle == null || item.id != topNewsArticle.id) {
            // The remember is keyed on the callback and the item, so the same click object is
            // reused across recompositions until either of them changes.
            val onClick = remember(onArticleClick, item) {
                ArticleClickAction(onArticleClick, item)
            }
            // A skipped row emits nothing at all, so it takes up no space in the list.
            ArticleRowItem(item, articleViewModel, onClick)
            Divider(
                thickness = 1.dp,
                color = Color.Gray.copy(alpha = 0.2f)
            )
        }
    }
}
