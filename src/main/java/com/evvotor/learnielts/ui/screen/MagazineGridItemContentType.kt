/*
 * Turns a grid index into a content-type value by applying the given function to that issue; null
 * may be returned.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.MagazineIssue

class MagazineGridItemContentType(
    private val items: List<MagazineIssue>,
    private val contentType: (MagazineIssue) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
