/*
 * Marks an article as read in the local Room database. If a row with the ID exists, it is updated;
 * otherwise a minimal row is built from just the ID and title and inserted. Any exception from
 * these DAO calls is caught and logged, so it never reaches the caller.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log

import com.evvotor.learnielts.data.room.ArticleDetailEntity

suspend fun ArticleViewModel.recordReadingRecord(id: String, title: String): Int {
    return try {
        // This lookup decides between updating and inserting, so calling again for an ID that is
        // already stored updates that row instead of inserting it again.
        val existingArticle = articleRepository.articleDao.getArticleById(id)
        Log.d("调试-状态排查", "[VM] 写入前查询 DB, ID '$id' 是否存在? ${existingArticle != null}")
        if (existingArticle != null) {
            articleRepository.articleDao.markArticleAsRead(id)
            Log.d("调试-ArticleVM", "✅ [Local DB] Updated existing article $id as read.")
        } else {
            // Unknown articles are stored locally as already read
            val newArticle = ArticleDetailEntity(
                id,
                title,
                null,
                null,
                null,
                "Sava Local",
                null,
                null,
                null,
                null,
                null,
                emptyList(),
                true,
                System.currentTimeMillis()
            )
            articleRepository.articleDao.insertArticle(newArticle)
            Log.d("调试-ArticleVM", "✅ [Local DB] Inserted new local article $id as read. Title: $title")
            // Reading the row back right after the insert only feeds the log line below and does
            // not change what is stored.
            val checkAfterWrite = articleRepository.articleDao.getArticleById(id)
            Log.d("调试-状态排查", "[VM] 插入后立即回查 DB: ID '$id' 存在? ${checkAfterWrite != null}, isRead? ${checkAfterWrite?.isRead}")
        }
    } catch (e: Exception) {
        Log.e("调试-ArticleVM", "❌ [Local DB] Error writing to DB: ${e.message}")
    }
}
