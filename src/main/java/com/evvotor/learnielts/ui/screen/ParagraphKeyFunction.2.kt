package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.PeriodicalParagraph

/**
 * Lazy list key for paragraph items.
 */
private class ParagraphKeyFunction(
    private val key: (PeriodicalParagraph) -> Any,
    private val items: List<PeriodicalParagraph>
) : (Int) -> Any {
    /**
     * The index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
