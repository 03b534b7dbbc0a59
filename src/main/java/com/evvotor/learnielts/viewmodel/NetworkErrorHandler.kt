/*
 * Publishes a caught exception's message as the view model's error text.
 */
package com.evvotor.learnielts.viewmodel

class NetworkErrorHandler(
    private val viewModel: ArticleViewModel,
    private val e: Exception
) {
    fun invoke() {
        // A null exception message appears as the text null.
        viewModel._errorMessage.value = "网络错误: ${e.message}"
    }
}
