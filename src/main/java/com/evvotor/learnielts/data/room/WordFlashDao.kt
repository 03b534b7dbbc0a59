/*
 * Returns every word in the 测试单词快闪 table; with no ORDER BY, row order is not guaranteed.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Dao
import androidx.room.Query

// 🔹 Room DAO（仅需单词查询接口）
@Dao
interface WordFlashDao {
    @Query("SELECT word FROM 测试单词快闪")
    suspend fun getAllWords(): List<String>
}
