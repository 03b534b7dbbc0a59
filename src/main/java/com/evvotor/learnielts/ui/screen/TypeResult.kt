package com.evvotor.learnielts.ui.screen

/**
 * Private to this file; NONE means the spelling has not been checked yet.
 */
private enum class TypeResult { NONE, CORRECT, INCORRECT } // 用于拼写测试的结果状态
