package com.evvotor.learnielts.ui.screen

// 列表项的默认函数，对任何项都返回 null
val ArticleReadViewItemKey = { _: Any? -> null }
