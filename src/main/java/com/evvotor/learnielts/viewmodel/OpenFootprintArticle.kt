/*
 * Opens an article for reading. If the stored entity already has content, it is mapped to an
 * ArticleDetail and published at once with its stored note. Otherwise the full article is
 * downloaded with the user's token, the entity is read back from the database and that copy is
 * published. Progress and failures are reported through _isLoading and _errorMessage, and
 * onSuccess runs only after _currentArticle has been set.
 */
package com.evvotor.learnielts.viewmodel

import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import kotlinx.coroutines.launch
import java.time.LocalDate

fun ArticleViewModel.openFootprintArticle(article:ArticleDetailEntity, onSuccess: () -> Unit){
    viewModelScope.launch {
        // Non-empty content means the article was downloaded earlier, so no network call is made
        // and the loading flag is never raised.
        if (article.content.isNotEmpty()) {
            // A non-numeric id maps to 0, and a missing publish date falls back to today's date.
            val detail = ArticleDetail(
                id = article.id.toLongOrNull() ?: 0L,
                title = article.title,
                subtitle = article.subtitle,
                summary = article.summary,
                difficultyLevel = article.difficultyLevel,
                source = article.source,
                coverImageUrl = article.coverImageUrl,
                audioUrl = article.audioUrl,
                thumbnailUrl = article.thumbnailUrl,
                publishDate = article.publishDate ?: LocalDate.now(),
                content = article.content
            )
            _currentArticle.value = detail

            _userNote.value = article.userNote
            onSuccess()
            return@launch
        }

        _isLoading.value = true
        val token = authViewModel.token.value
        if (token == null) {
            _errorMessage.value = "未登录，无法下载文章内容"
            _isLoading.value = false
            return@launch
        }

        // Only a success flag comes back, so the content is read from the database afterwards and
        // the fetch has to have stored it there.
        val downloadSuccess = articleRepository.fetchFullArticleData(token, article.id)

        if (downloadSuccess) {
            val updatedEntity = articleDao.getArticleById(article.id)
            // A successful download that still leaves no row, or an empty content list, is
            // reported as a parse error rather than shown as a blank article.
            if (updatedEntity != null && updatedEntity.content.isNotEmpty()) {
                _currentArticle.value = ArticleDetail(
                    id = updatedEntity.id.toLongOrNull() ?: 0L,
                    title = updatedEntity.title,
                    subtitle = updatedEntity.subtitle,
                    summary = updatedEntity.summary,
                    difficultyLevel = updatedEntity.difficultyLevel,
                    source = updatedEntity.source,
                    coverImageUrl = updatedEntity.coverImageUrl,
                    audioUrl = updatedEntity.audioUrl,
                    thumbnailUrl = updatedEntity.thumbnailUrl,
                    publishDate = updatedEntity.publishDate ?: LocalDate.now(),
                    content = updatedEntity.content
                )

                _userNote.value = updatedEntity.userNote

                // Audio is precached only on this download path, not when the article was already
                // stored.
                _currentArticle.value?.let { precacheArticleAudio(it) }

                onSuccess()
            } else {
                _errorMessage.value = "文章内容解析失败"
            }
        } else {
            _errorMessage.value = "无法下载文章内容，请检查网络"
        }
        // This runs after success and after both failure branches; the missing-token branch
        // returns early, so it clears the flag itself.
        _isLoading.value = false
    }
}
