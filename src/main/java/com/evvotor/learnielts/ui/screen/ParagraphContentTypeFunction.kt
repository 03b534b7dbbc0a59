package com.evvotor.learnielts.ui.screen

/**
 * Lazy list content type for paragraph items (Paragraph or PeriodicalParagraph).
 */
internal class ParagraphContentTypeFunction<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any? = { null }
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws on an out-of-range index; the default null puts every paragraph in one shared
        // content type. Items sharing a type can reuse compositions.
        return contentType(items[index])
    }
}
