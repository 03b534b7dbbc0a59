/*
 * Stores one plan word per row under a generated id; the word column is indexed but not unique.
 */
package com.evvotor.learnielts.data.room

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "plan_words")
data class PlanWordEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    @ColumnInfo(index = true) val word: String
)
