/*
 * Turns a two-argument key function into a lookup by index alone over the chapter list.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.AudioBookChapter

internal class ChapterItemKey(
    private val key: (Int, AudioBookChapter) -> Any,
    private val items: List<AudioBookChapter>
) : Function1<Int, Any>  {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
