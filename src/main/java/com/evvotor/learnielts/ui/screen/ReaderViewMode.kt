package com.evvotor.learnielts.ui.screen

/**
 * Holds a second pair of view modes alongside ReaderMode.
 */
internal enum class ReaderViewMode { PAGE_VIEW, CONTINUOUS_VIEW }
