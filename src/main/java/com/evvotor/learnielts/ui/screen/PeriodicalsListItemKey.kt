/*
 * Does the same index-to-item adaptation for keys, and an index outside items throws from the list
 * lookup.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.RemotePeriodicalItem

private class PeriodicalsListItemKey(
    private val key: (RemotePeriodicalItem) -> Any,
    private val items: List<RemotePeriodicalItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
