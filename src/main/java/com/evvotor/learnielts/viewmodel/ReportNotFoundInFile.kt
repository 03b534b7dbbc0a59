/*
 * Sets the error message to a fixed article-not-found-in-file text.
 */
package com.evvotor.learnielts.viewmodel

/**
 * 文件中未找到指定文章时的错误上报
 */
class ReportNotFoundInFile(
    private val viewModel: ArticleViewModel
) {
    fun execute() {
        viewModel._errorMessage.value = "在文件中未找到指定的文章"
    }
}
