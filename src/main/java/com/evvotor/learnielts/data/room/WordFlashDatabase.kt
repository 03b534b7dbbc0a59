/*
 * Opens the app-wide word flash database, whose file Room copies from the same-named asset when no
 * database file exists yet. getInstance uses a volatile field with double-checked locking, so the
 * copy and build happen once per process.
 */
package com.evvotor.learnielts.data.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// 🔹 Database（单例模式+实例缓存）
// 注意：版本号需与预置的 .db 文件一致
@Database(entities = [WordFlashEntity::class], version = 1)
abstract class WordFlashDatabase : RoomDatabase() {
    abstract fun wordFlashDao(): WordFlashDao

    companion object {
        private const val DATABASE_NAME = "测试单词快闪.db"

        // 单例模式：避免重复创建数据库连接
        @Volatile private var INSTANCE: WordFlashDatabase? = null

        fun getInstance(context: Context): WordFlashDatabase {
            return INSTANCE ?: synchronized(this) {
                // The second null check stops two threads that both missed the first check from
                // building the database twice.
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): WordFlashDatabase {
            return Room.databaseBuilder(
                context.applicationContext,
                WordFlashDatabase::class.java,
                DATABASE_NAME
            )
                .createFromAsset(DATABASE_NAME)  // ✅ 从 assets 中的同名 .db 文件初始化
                .fallbackToDestructiveMigration()   // 数据库版本变更时重建（开发阶段可用）
                .build()
        }
    }
}
