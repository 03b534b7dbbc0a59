package com.evvotor.learnielts.ui.screen

/**
 * Feedback shown after an answer; Idle means nothing has been answered yet.
 */
enum class TestFeedbackState {
    Idle,       // 初始状态，没有反馈
    Correct,    // 回答正确
    Incorrect   // 回答错误
}
