/*
 * Finds a word's homophone group number, ignoring case, and returns null when the word is absent.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Dao
import androidx.room.Query

@Dao
interface HomophoneDao {
    @Query("SELECT group_id FROM homophones WHERE word = :word COLLATE NOCASE")
    suspend fun getGroupIdForWord(word: String): Int?
}
