/*
 * Lazy-list item showing OverviewCard with the progress list's current size.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.evvotor.learnielts.data.model.ReviewProgressItem

internal class OverviewCardItem(private val progressItems: State<List<ReviewProgressItem>>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading value during composition re-runs this item when the list changes.
        OverviewCard(progressItems.value.size)
    }
}
