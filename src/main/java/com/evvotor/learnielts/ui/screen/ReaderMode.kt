package com.evvotor.learnielts.ui.screen

/**
 * Internal, so the reader screen in its own file can use it.
 */
internal enum class ReaderMode { PAGE_VIEW, LIST_VIEW }
