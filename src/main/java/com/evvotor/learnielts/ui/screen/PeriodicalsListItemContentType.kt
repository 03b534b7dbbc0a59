/*
 * Adapts a per-item content-type function to the index-based form that lazy lists take, looking
 * each item up in items.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.RemotePeriodicalItem

private class PeriodicalsListItemContentType(
    private val contentType: (RemotePeriodicalItem) -> Any?,
    private val items: List<RemotePeriodicalItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
