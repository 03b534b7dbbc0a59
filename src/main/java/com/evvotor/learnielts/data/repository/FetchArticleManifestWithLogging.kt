/*
 * Fetches an article-type manifest like the plain manifest fetch, but logs each outcome against
 * articleType. A 404 is logged as a warning, while other failed codes and exceptions are logged as
 * errors. Every path yields a list, which is empty unless a successful body parses.
 */
package com.evvotor.learnielts.data.repository

import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun fetchArticleManifestWithLogging(
    manifestUrl: String, 
    articleType: String
): List<ArticleSnippet> {
    // articleType only appears in log text; the request uses manifestUrl alone.
    return try {
        val httpClient = OkHttpClient()
        val request = Request.Builder().url(manifestUrl).build()
        val response = httpClient.newCall(request).execute()
        // use closes the response on every branch of the when, including after the body has been
        // read.
        response.use { when {
            (response.code == 404) -> {
                // Treat a 404 as a normal condition, not a hard error.
                android.util.Log.w("调试-时序与资源", "清单文件 '$articleType.json' 在群组路径下未找到。")
                // The 404 check comes before isSuccessful, though a 404 would fail that test
                // anyway; its only effect is the softer log level.
                emptyList()
            }
            (response.isSuccessful) -> {
                val jsonData = response.body?.string()
                val listType = object : TypeToken<List<ArticleSnippet>>() {}.type
                ApiClient.gson.fromJson(jsonData, listType) ?: emptyList()
            }
            else -> {
                // For other errors (500, etc.), we log it as a real problem.
                android.util.Log.e("调试-时序与资源", "下载 '$articleType' 清单失败。 Code: ${response.code}")
                emptyList()
            }
        } }
    } catch (e: Exception) {
        android.util.Log.e("调试-时序与资源", "获取 '$articleType' 清单时发生异常: ${e.message}", e)
        emptyList()
    }
}
