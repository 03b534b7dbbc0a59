/*
 * Maps a list index to its item's content type via contentType.
 */
package com.evvotor.learnielts.ui.screen

private class MyWordcollectionItemContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
