/*
 * Sets the view model's error message when an article has no body.
 */
package com.evvotor.learnielts.viewmodel

class EmptyArticleError(private val viewModel: ArticleViewModel) {
    fun invoke() {
        viewModel._errorMessage.value = "文章内容为空"
    }
}
