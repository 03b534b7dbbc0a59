package com.evvotor.learnielts.ui.screen

/**
 * Internal like TypeResult, so the screens of this module can share these states.
 */
internal enum class TapResult { NONE, CORRECT, INCORRECT } // 用于点按词义测试的结果状态
