/*
 * Downloads article JSON from a CDN URL, picks the article matching the snippet's id, shows it,
 * then saves it to the local table and precaches its audio. The network and database calls run on
 * the caller's dispatcher, while every UI callback switches to the main dispatcher. The finally
 * step shows the empty state whenever no current article is set, whether the fetch failed, nothing
 * parsed or nothing matched.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// region Article Detail from CDN
suspend fun ArticleViewModel.fetchArticleDetailFromCdn(cdnUrl: String, articleSnippet: ArticleSnippet) {
    try {
        val request = okhttp3.Request.Builder().url(cdnUrl).build()
        // execute() blocks the calling thread until the response arrives, so callers must run this
        // off the main thread.
        val response = okhttp3.OkHttpClient().newCall(request).execute()

        if (!response.isSuccessful) {
            withContext(Dispatchers.Main) { showHttpFailure(response) }
            response.close()
            return
        }

        // A null body skips parsing entirely and leaves only the finally check to update the
        // screen.
        val responseBodyString = response.body?.string()
        android.util.Log.d("调试-ServerData", "服务器返回的原始JSON: $responseBodyString")

        if (responseBodyString != null) {
            var targetArticle: com.evvotor.learnielts.data.model.ArticleDetail? = null
            try {
                val typeToken = object : com.google.gson.reflect.TypeToken<List<com.evvotor.learnielts.data.model.ArticleDetail>>() {}.type
                // The body is first read as an array, and only the element whose id equals the
                // snippet's id is kept, so an array without that id yields null.
                val articleList = com.evvotor.learnielts.data.remote.ApiClient.gson.fromJson<List<com.evvotor.learnielts.data.model.ArticleDetail>>(responseBodyString, typeToken)
                targetArticle = articleList.firstOrNull { it.id == articleSnippet.id }
            } catch (_: Exception) {
                // 列表解析失败，尝试单对象解析
                try {
                    // This fallback handles a body that is a single object, and it uses that
                    // object without comparing its id to the snippet's.
                    targetArticle = com.evvotor.learnielts.data.remote.ApiClient.gson.fromJson(
                        responseBodyString,
                        com.evvotor.learnielts.data.model.ArticleDetail::class.java
                    )
                } catch (_: Exception) {
                    withContext(Dispatchers.Main) { showParseFailure() }
                }
            }

            if (targetArticle != null) {
                withContext(Dispatchers.Main) { showDetail(targetArticle) }
                // 写库前查询已存在实体，保留其 isRead 状态
                val currentArticleFromDb = articleDao.getArticleById(targetArticle.id.toString())
                // An article not yet stored starts unread, and a stored one keeps its read flag
                // after the insert.
                val isReadStatus = currentArticleFromDb?.isRead ?: false
                articleDao.insertArticle(
                    ArticleDetailEntity(
                        id = targetArticle.id.toString(),
                        title = targetArticle.title,
                        subtitle = targetArticle.subtitle,
                        summary = targetArticle.summary,
                        difficultyLevel = targetArticle.difficultyLevel,
                        source = targetArticle.source,
                        coverImageUrl = targetArticle.coverImageUrl,
                        thumbnailUrl = targetArticle.thumbnailUrl,
                        publishDate = targetArticle.publishDate,
                        audioUrl = targetArticle.audioUrl,
                        content = targetArticle.content,
                        isRead = isReadStatus
                    )
                )
                // 预缓存音频
                precacheArticleAudio(targetArticle)
            } else {
                withContext(Dispatchers.Main) { showDetailMissing() }
            }
        }

    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showFetchFailure(e) }
    } finally {
        if (_currentArticle.value == null) withContext(Dispatchers.Main) { showEmptyState() }
    }
}
// endregion
