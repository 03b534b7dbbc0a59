/*
 * Maps a list index to its item's key via key.
 */
package com.evvotor.learnielts.ui.screen

private class NewTestResultItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
  override fun invoke(p1: Int): Any = key(items[p1])
}
