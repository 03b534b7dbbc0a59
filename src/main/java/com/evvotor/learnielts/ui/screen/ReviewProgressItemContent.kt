/*
 * Lazy-list item content that draws a ReviewProgressCard for the item at the given index.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.evvotor.learnielts.data.model.ReviewProgressItem

class ReviewProgressItemContent(private val items: List<ReviewProgressItem>) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Index must lie within items, or the lookup throws.
        ReviewProgressCard(items[index])
    }
}
