/*
 * Sets the error message to a detail-load failure text that carries the exception's message.
 */
package com.evvotor.learnielts.viewmodel

/**
 * 加载文章详情抛出异常时的错误上报
 */
class ReportDetailLoadError(
    private val viewModel: ArticleViewModel,
    private val e: Exception
) {
    fun execute() {
        viewModel._errorMessage.value = "加载文章详情失败: ${e.message}"
    }
}
