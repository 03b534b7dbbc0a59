/*
 * Sets the error message to a fixed invalid-format text.
 */
package com.evvotor.learnielts.viewmodel

/**
 * 文章数据格式不正确时的错误上报
 */
class ReportInvalidFormat(
    private val viewModel: ArticleViewModel
) {
    fun execute() {
        viewModel._errorMessage.value = "文章数据格式不正确"
    }
}
