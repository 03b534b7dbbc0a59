package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.Paragraph

internal class ParagraphContentTypeFunction(private val items: List<Paragraph>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Still throws on an out-of-range index; returning null puts every paragraph in one shared
        // content type.
        items[index]
        return null
    }
}
