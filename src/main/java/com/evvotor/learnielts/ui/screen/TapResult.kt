package com.evvotor.learnielts.ui.screen

/**
 * Private to this file, so other screens cannot use these states.
 */
private enum class TapResult { NONE, CORRECT, INCORRECT } // 用于点按词义测试的结果状态
