/*
 * A click handler that selects an item for deletion by writing it into shared MutableState.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.data.model.RemotePeriodicalItem

internal class PeriodicalsListDeleteClick(
    private val isDownloaded: Boolean,
    private val item: RemotePeriodicalItem,
    private val itemToDelete: MutableState<RemotePeriodicalItem?>,
) : () -> Unit {
    override fun invoke() {
        // For items that are not downloaded, itemToDelete is left as it was, so any earlier
        // selection stays.
        if (isDownloaded) {
            itemToDelete.value = item
        }
    }
}
