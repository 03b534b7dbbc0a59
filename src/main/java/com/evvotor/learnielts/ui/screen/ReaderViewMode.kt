package com.evvotor.learnielts.ui.screen

/**
 * Private to this file; holds a second pair of view modes alongside ReaderMode.
 */
private enum class ReaderViewMode { PAGE_VIEW, CONTINUOUS_VIEW }
