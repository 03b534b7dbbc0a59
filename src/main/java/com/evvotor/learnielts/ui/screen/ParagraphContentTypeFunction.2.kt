package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.PeriodicalParagraph

/**
 * Lazy list content type for paragraph items.
 */
private class ParagraphContentTypeFunction(
    private val contentType: (PeriodicalParagraph) -> Any?,
    private val items: List<PeriodicalParagraph>
) : (Int) -> Any? {
    /**
     * A null type is allowed; items sharing a type can reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
