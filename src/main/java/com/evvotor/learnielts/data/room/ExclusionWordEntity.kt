package com.evvotor.learnielts.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keying on the word stops the same word from being stored twice.
 */
@Entity(tableName = "exclusion_words")
data class ExclusionWordEntity(
    @PrimaryKey
    val word: String // Using the word itself as the primary key
)
