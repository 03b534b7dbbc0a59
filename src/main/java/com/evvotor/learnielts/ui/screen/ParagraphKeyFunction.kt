package com.evvotor.learnielts.ui.screen

/**
 * Turns an (index, item) key into a function of the index alone; lazy list key for paragraph
 * items (Paragraph or PeriodicalParagraph).
 */
internal class ParagraphKeyFunction<T>(
    val key: (index: Int, item: T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    // The index must be within items; an out-of-range index throws.
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
