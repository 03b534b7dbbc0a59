/*
 * Turns a grid index into the key the given function derives from the issue at that index.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.model.MagazineIssue

class MagazineGridItemKey(
    private val items: List<MagazineIssue>,
    private val key: (MagazineIssue) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
