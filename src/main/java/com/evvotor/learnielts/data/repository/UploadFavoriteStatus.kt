package com.evvotor.learnielts.data.repository

import android.util.Log

import com.evvotor.learnielts.data.model.FavoriteRequest
import com.evvotor.learnielts.data.room.ArticleDetailEntity

/**
 * 在用户收藏或取消收藏文章后，将该操作记录到后端。
 * 同时上传文章的单词数量（按空格拆分每个句子后累加）。
 *
 * @param article 要更新收藏状态的文章实体。
 * @param newStatus 新的收藏状态 (true 表示收藏, false 表示取消收藏)。
 * @param token 用户的授权令牌。
 * @param repository 用于访问网络服务的 ArticleRepository 实例。
 */
internal suspend fun uploadFavoriteStatus(
    repository: ArticleRepository,
    article: ArticleDetailEntity,
    newStatus: Boolean,
    token: String
): Any? {
    return try {
        // Words are counted by splitting each sentence on single spaces, so an empty sentence
        // still counts as 1 and double spaces add extra empty entries; "Hello world" gives 2.
        val wordCount = article.content.sumOf { it.sentence.split(" ").size }
        val request = FavoriteRequest(
            article.id,
            newStatus,
            article.title,
            wordCount
        )
        // The token is sent as a Bearer header; on any exception the error is only logged and the
        // function returns Unit rather than the call result.
        repository.authService.toggleFavorite("Bearer $token", request)

    } catch (e: Exception) {
        Log.e("调试-收藏", "Failed to upload favorite status: ${e.message}")
    }
}
