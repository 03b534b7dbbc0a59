/*
 * Downloads one short article as JSON from the given URL, parses it into a ShortArticle and passes
 * the result to the view model. A parsed article goes through ShortArticleLoaded, while a missing
 * body, a non-success status and any thrown exception each go to their own error handler. Every
 * view-model update switches onto Dispatchers.Main first.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.ShortArticle
import com.evvotor.learnielts.data.remote.ApiClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

class ShortArticleFetch(
    private val cdnUrl: String,
    private val viewModel: ArticleViewModel
) {
    suspend fun invoke() {
        try {
            val client = OkHttpClient()
            val request = Request.Builder().url(cdnUrl).build()
            // execute() blocks the current thread until the server answers.
            val response = client.newCall(request).execute()
            if (response.isSuccessful) {
                response.body?.string()?.let { content ->
                    // 使用 Gson 将 JSON 解析为完整的 ShortArticle 对象
                    val fullArticle = ApiClient.gson.fromJson(content, ShortArticle::class.java)
                    withContext(Dispatchers.Main) {
                        ShortArticleLoaded(viewModel, fullArticle).invoke()
                    }
                } ?: withContext(Dispatchers.Main) {
                    EmptyArticleError(viewModel).invoke()
                }
            } else {
                withContext(Dispatchers.Main) {
                    LoadArticleFailed(viewModel, response).invoke()
                }
                response.close()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                NetworkErrorHandler(viewModel, e).invoke()
            }
        }
    }
}
