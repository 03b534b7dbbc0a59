/*
 * Holds one entry per word in word_table, keyed by the word itself; related words and sentence may
 * be null.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "word_table")
data class WordEntryEntity(
    @PrimaryKey val word: String, // ✅ 主键
    val definition: String, // ✅ 合并所有词性的释义
    val relatedWords: String?, // ✅ 相关词汇
    val sentence: String? // ✅ 例句
)
