/*
 * Sets the error message to a load-failure text ending with the response's HTTP status code, such
 * as 404.
 */
package com.evvotor.learnielts.viewmodel

import okhttp3.Response

/**
 * 请求响应失败时的错误上报，附带 HTTP 状态码
 */
class ReportLoadFailure(
    private val viewModel: ArticleViewModel,
    private val response: Response
) {
    fun execute() {
        viewModel._errorMessage.value = "加载文章内容失败: ${response.code}"
    }
}
