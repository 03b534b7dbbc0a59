/*
 * Renders one lazy-list entry by index, drawing its grouped publication with
 * FavPublicationGroupItem and the article click handler.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.evvotor.learnielts.data.room.ArticleDetailEntity

private class FavItemsContent(
    private val items: List<Any?>,
    private val onArticleClick: ((ArticleDetailEntity) -> Unit),
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items, and the cast throws if the entry is not a
        // FavGroupedPublication.
        val issue = (items[index] as FavGroupedPublication)
        FavPublicationGroupItem(issue, onArticleClick)
    }
}
