/*
 * The declaration order of these constants sets each stage's ordinal.
 */
package com.evvotor.learnielts.ui.screen

/**
 * 真题模考的三个阶段，按考试顺序：写作 → 听力 → 阅读与翻译（共用一个计时）。
 */
enum class ExamStage {
    WRITING,
    LISTENING,
    READING_AND_TRANSLATION
}
