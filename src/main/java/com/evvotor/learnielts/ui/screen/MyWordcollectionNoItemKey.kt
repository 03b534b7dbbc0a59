package com.evvotor.learnielts.ui.screen

// Default content type for list items: none
private object MyWordcollectionNoItemKey : (Any?) -> Any? {
  /**
   * Returns null for every item, so all items share one default content type.
   */
  override fun invoke(p1: Any?): Any? = null
}
