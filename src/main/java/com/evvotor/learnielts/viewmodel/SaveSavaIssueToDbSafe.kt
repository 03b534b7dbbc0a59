/*
 * Stores every article of a periodical issue in Room, after flattening all of the issue's pages
 * into one list. Each article's paragraphs become Sentence rows that keep the paragraph text,
 * translation and heading flag. The entity is written with fixed placeholder metadata. If a row
 * with the same id already exists, its note, read and favorite fields are copied over, so
 * importing an issue again replaces the content but keeps the user's state.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.PeriodicalIssue
import com.evvotor.learnielts.data.model.Sentence
import com.evvotor.learnielts.data.room.ArticleDetailEntity

suspend fun ArticleViewModel.saveSavaIssueToDbSafe(issue: PeriodicalIssue) {
    val allArticles = mutableListOf<PeriodicalArticle>()

    issue.pages.values.forEach { page ->
        allArticles.addAll(page.articles)
    }

    allArticles.forEach { periodicalArticle ->
        val id = periodicalArticle.id
        // Articles with an empty id are skipped because the lookup and the insert both go by that
        // id.
        if (id.isEmpty()) return@forEach

        val existingEntity = articleDao.getArticleById(id)

        // A null content list gives no sentences, and null paragraph or translation text becomes
        // an empty string.
        val contentSentences = periodicalArticle.content?.map { para ->
            Sentence(
                para.paragraph ?: "",
                para.translation ?: "",
                null,
                null,
                para.isHeading,
                null,
                null,
                null
            )
        } ?: emptyList()

        // Keep the user's note, read and favorite state when the article already exists
        val entityToSave = if (existingEntity != null) {
            ArticleDetailEntity(
                id = id,
                title = periodicalArticle.title ?: "No Title",
                subtitle = null,
                summary = null,
                difficultyLevel = 0,
                source = "Sava Local",
                coverImageUrl = null,
                thumbnailUrl = null,
                publishDate = null,
                audioUrl = null,
                content = contentSentences,
                userNote = existingEntity.userNote,
                isRead = existingEntity.isRead,
                readAt = existingEntity.readAt,
                isFavorited = existingEntity.isFavorited,
                favoritedAt = existingEntity.favoritedAt
            )
        } else {
            // A new entry starts unread with no note, and its favorite fields keep the
            // constructor's defaults.
            ArticleDetailEntity(
                id = id,
                title = periodicalArticle.title ?: "No Title",
                subtitle = null,
                summary = null,
                difficultyLevel = 0,
                source = "Sava Local",
                coverImageUrl = null,
                thumbnailUrl = null,
                publishDate = null,
                audioUrl = null,
                userNote = null,
                content = contentSentences,
                isRead = false
            )
        }

        articleDao.insertArticle(entityToSave)
    }
}
