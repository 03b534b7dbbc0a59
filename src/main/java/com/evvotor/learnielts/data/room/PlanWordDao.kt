/*
 * Reads a plan's word list and maintains the exclusion table of words to skip. New random words
 * come either from a join against exclusion_words or from a NOT IN list that the caller passes.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlanWordDao {
    @Query("SELECT word FROM plan_words")
    suspend fun getAllWords(): List<String>

    // 随机取出不在排除表中的新词
    @Query("""
        SELECT w.word FROM plan_words w
        LEFT JOIN exclusion_words e ON w.word = e.word
        WHERE e.word IS NULL
        ORDER BY RANDOM()
        LIMIT :count
    """)
    /**
     * The left join keeps only plan words without an exclusion row; fewer than count come back
     * once that pool runs short.
     */
    suspend fun getNewWordsUsingJoin(count: Int): List<String>

    // ✅ 查询当前计划库的总单词数量
    @Query("SELECT COUNT(*) FROM plan_words")
    suspend fun countAllWords(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExclusionWords(words: List<ExclusionWordEntity>)
    @Query("DELETE FROM exclusion_words")
    suspend fun clearExclusionWords()

    // ✅ 一次查询排除后的新词
    @Query("SELECT w.word FROM plan_words w WHERE w.word NOT IN (:excludedWords) ORDER BY RANDOM() LIMIT :count")
    suspend fun getNewWordsExcluding(excludedWords: List<String>, count: Int): List<String>
}
