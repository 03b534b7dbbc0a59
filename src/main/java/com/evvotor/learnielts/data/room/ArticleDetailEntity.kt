/*
 * Holds one row per article, keyed by its string id. The sentence list and publishDate are stored
 * as text through type converters, and ArticleDao's updates change the read and favorite flags and
 * their times in place.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evvotor.learnielts.data.model.Sentence
import java.time.LocalDate

@Entity(tableName = "article_table")
data class ArticleDetailEntity(
    @PrimaryKey
    val id: String,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    val difficultyLevel: Int?,
    val source: String?,
    val coverImageUrl: String?,
    val thumbnailUrl: String?,
    val publishDate: LocalDate?,
    val audioUrl: String?,
    val userNote: String? = null,
    val content: List<Sentence>,
    val isRead: Boolean = false,
    val readAt: Long? = null,
    val isFavorited: Boolean = false,
    val favoritedAt: Long? = null
)
