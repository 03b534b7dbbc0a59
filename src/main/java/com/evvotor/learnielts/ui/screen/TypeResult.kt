package com.evvotor.learnielts.ui.screen

/**
 * NONE means the spelling has not been checked yet.
 */
internal enum class TypeResult { NONE, CORRECT, INCORRECT } // 用于拼写测试的结果状态
