package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.Paragraph

/**
 * Turns an (index, item) key into a function of the index alone.
 */
internal class ParagraphKeyFunction(
    val key: (index: Int, item: Paragraph) -> Any,
    val items: List<Paragraph>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
