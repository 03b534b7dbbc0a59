/*
 * Sends a note to the server. A null result or any thrown exception is reported through
 * _errorMessage and is not rethrown.
 */
package com.evvotor.learnielts.viewmodel

suspend fun ArticleViewModel.saveUserNoteRemotely(token:String, articleId: Long, noteContent: String){
    try {
        val result = articleRepository.saveNote(token, articleId, noteContent)
        if (result == null) {
            _errorMessage.value = "保存笔记到服务器失败"
        }
    } catch (e: Exception) {
        _errorMessage.value = "保存笔记异常: ${e.message}"
    }
}
