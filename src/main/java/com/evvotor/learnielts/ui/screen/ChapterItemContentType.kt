package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.AudioBookChapter

/**
 * Gives every chapter row the same null content type.
 */
internal class ChapterItemContentType(
    private val items: List<AudioBookChapter>,
)  : Function1<Int, Any?> {
   override fun invoke(index: Int): Any? {
       // The lookup still checks the index; chapters share a single content type.
       items[index]
       return null
    }
}
