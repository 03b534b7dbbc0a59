/*
 * Adapts an item-based span function to the index-based scoped lambda that a lazy grid takes,
 * passing the grid's span scope through unchanged.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.evvotor.learnielts.data.model.RemotePeriodicalItem

private class PeriodicalsListItemSpan(
    private val span: LazyGridItemSpanScope.(RemotePeriodicalItem) -> GridItemSpan,
    private val items: List<RemotePeriodicalItem>,
) : LazyGridItemSpanScope.(Int) -> GridItemSpan {
    /**
     * Because the supertype is an extension function type, the receiver scope arrives as the first
     * parameter.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
