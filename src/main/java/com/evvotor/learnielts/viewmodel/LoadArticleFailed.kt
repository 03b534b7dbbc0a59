/*
 * Publishes an error message that carries the HTTP status code of an unsuccessful article
 * response.
 */
package com.evvotor.learnielts.viewmodel

import okhttp3.Response

class LoadArticleFailed(
    private val viewModel: ArticleViewModel,
    private val response: Response
) {
    fun invoke() {
        viewModel._errorMessage.value = "加载文章失败: ${response.code}"
    }
}
