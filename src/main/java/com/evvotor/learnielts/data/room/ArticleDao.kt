/*
 * Room access to article_table: the read queries return Flows that emit again whenever the table
 * changes, and the writes are suspend functions that set the read and favorite flags and their
 * timestamps. insertArticle replaces any row with the same id. Each UPDATE only touches rows that
 * already exist, so an id that was never inserted is silently skipped.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface ArticleDao {
    @Query("SELECT * FROM article_table WHERE id = :articleId")
    suspend fun getArticleById(articleId: String): ArticleDetailEntity

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertArticle(article: ArticleDetailEntity)

    @Query("SELECT id FROM article_table WHERE isRead = 1")
    fun getReadArticleIds(): Flow<List<String>>

    @Transaction
    @Query("SELECT * FROM article_table WHERE isRead = 1 ORDER BY readAt DESC")
    fun getAllReadArticles(): Flow<List<ArticleDetailEntity>>

    /**
     * Emits null, not false, when no row has this id.
     */
    @Transaction
    @Query("SELECT isRead FROM article_table WHERE id = :articleId")
    fun getArticleReadStatus(articleId: String): Flow<Boolean?>

    @Transaction
    @Query("SELECT * FROM article_table WHERE isFavorited = 1 ORDER BY favoritedAt DESC")
    fun getAllFavoriteArticles(): Flow<List<ArticleDetailEntity>>

    @Transaction
    @Query("SELECT isFavorited FROM article_table WHERE id = :articleId")
    fun getArticleFavoriteStatus(articleId: String): Flow<Boolean?>

    /**
     * The default timestamp is worked out on each call, so every mark gets the current time in
     * milliseconds.
     */
    @Transaction
    @Query("UPDATE article_table SET isRead = 1, readAt = :timestamp WHERE id = :articleId")
    suspend fun markArticleAsRead(articleId: String, timestamp: Long = System.currentTimeMillis())

    /**
     * This leaves readAt as it was, so a row that was never read keeps a NULL readAt and sorts
     * after the timestamped rows in getAllReadArticles' DESC order.
     */
    @Transaction
    @Query("UPDATE article_table SET isRead = 1 WHERE id IN (:ids)")
    suspend fun markArticlesAsRead(ids: List<String>)

    /**
     * Passing false still writes a timestamp into favoritedAt, whereas unmarkFavorites sets it to
     * NULL.
     */
    @Transaction
    @Query("UPDATE article_table SET isFavorited = :isFavorited, favoritedAt = :timestamp WHERE id = :articleId")
    suspend fun updateFavoriteStatus(articleId: String, isFavorited: Boolean, timestamp: Long = System.currentTimeMillis())

    @Transaction
    @Query("UPDATE article_table SET isFavorited = 1, favoritedAt = :timestamp WHERE id IN (:ids)")
    suspend fun markFavorites(ids: List<String>, timestamp: Long = System.currentTimeMillis())

    @Transaction
    @Query("UPDATE article_table SET isFavorited = 0, favoritedAt = NULL WHERE id IN (:ids)")
    suspend fun unmarkFavorites(ids: List<String>)

    @Transaction
    @Query("UPDATE article_table SET userNote = :note WHERE id = :articleId")
    suspend fun updateNoteForArticle(articleId: String, note: String)

    /**
     * Returns the subset of ids that are already stored. Each stored id appears once, because id
     * is the primary key.
     */
    @Transaction
    @Query("SELECT id FROM article_table WHERE id IN (:ids)")
    suspend fun filterExistingIds(ids: List<String>): List<String>
}
