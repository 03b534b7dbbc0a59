/*
 * Writes a note onto the stored article, using the numeric id as a string key; a database failure
 * is only logged.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log

suspend fun ArticleViewModel.saveUserNoteLocally(articleId: Long, noteContent: String){
    try {
        val id = articleId.toString()
        articleDao.updateNoteForArticle(id, noteContent)
    } catch (e: Exception) {
        Log.e("调试-笔记", "❌ [本地保存] 写入Room数据库失败: ${e.message}")
    }
}
