package com.evvotor.learnielts.data.room

import androidx.room.Entity
import androidx.room.PrimaryKey

// 🔹 数据实体（仅包含查询所需字段）
@Entity(tableName = "测试单词快闪")
data class WordFlashEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val word: String
)
