/*
 * Renders one lazy-list entry by index as a PublicationGroupItem, passing article clicks on to
 * onArticleClick.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PublicationGroupListItem(
    private val items: List<Any?>,
    private val onArticleClick: (Any) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be a GroupedPublication, or the cast throws.
        val item = items[index] as GroupedPublication
        PublicationGroupItem(item, onArticleClick = onArticleClick)
    }
}
