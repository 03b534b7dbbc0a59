/*
 * Stores one row per word; rows that share a group_id form one homophone group.
 */
package com.evvotor.learnielts.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "homophones")
data class HomophoneEntity(
    @PrimaryKey val word: String,
    val group_id: Int
)
