package com.evvotor.learnielts.ui.screen

/**
 * Private to this file, so each value is only usable by code declared here.
 */
private enum class ReaderMode { PAGE_VIEW, LIST_VIEW }
