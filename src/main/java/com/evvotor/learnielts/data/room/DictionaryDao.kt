/*
 * Reads word_table in three ways: a lookup of one word that ignores case, a full dump of the
 * table, and random samples of other words or of their definitions.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Dao
import androidx.room.Query

@Dao
interface DictionaryDao {
    @Query("SELECT * FROM word_table WHERE word = :word COLLATE NOCASE")
    suspend fun getByWord(word: String): WordEntryEntity?

    @Query("SELECT * FROM word_table")
    suspend fun getAll(): List<WordEntryEntity>

    /**
     * NOCASE applies to the exclusion, so excluding "apple" also skips "Apple". A small table
     * returns fewer than count rows.
     */
    @Query("SELECT word FROM word_table WHERE word != :exclude COLLATE NOCASE ORDER BY RANDOM() LIMIT :count")
    suspend fun getRandomWordsExcluding(exclude: String, count: Int): List<String>

    @Query("SELECT definition FROM word_table WHERE word != :exclude COLLATE NOCASE ORDER BY RANDOM() LIMIT :count")
    suspend fun getRandomDefinitionsExcluding(exclude: String, count: Int): List<String>
}
