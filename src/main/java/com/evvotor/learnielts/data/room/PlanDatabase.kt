/*
 * Opens one Room database per plan file, holding plan words and excluded words, and caches each
 * instance by file name. Every call to getInstance takes the companion's lock, so the map is never
 * read or written concurrently.
 */
package com.evvotor.learnielts.data.room

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// 👇 每个计划使用独立的数据库文件
@Database(entities = [PlanWordEntry::class, ExclusionWordEntity::class], version = 1)
abstract class PlanDatabase : RoomDatabase() {
    abstract fun planWordDao(): PlanWordDao

    companion object {
        // 缓存已创建的数据库实例（按数据库文件名缓存）
        private val INSTANCES = mutableMapOf<String, PlanDatabase>()

        fun getInstance(context: Context, dbName: String): PlanDatabase {
            val dbPath = context.getDatabasePath(dbName).absolutePath

            // 1. 检查缓存，未命中时创建新实例
            return synchronized(this) {
                // Keyed by dbName rather than the resolved path; the builder and both log lines
                // run only on the first request for each name.
                INSTANCES.getOrPut(dbName) {
                    // 🔍 第一步：打印传入的数据库文件名
                    Log.d("调试", "💡 准备加载词表数据库：$dbName → $dbPath")

                    // 2. 创建数据库
                    val newInstance = Room.databaseBuilder(
                        context.applicationContext,
                        PlanDatabase::class.java,
                        dbName
                    ).build()

                    // 🔍 第二步：打印数据库创建结果
                    Log.d("调试", "✅ 数据库实例已创建/获取成功：$dbName")

                    newInstance
                }
            }
        }
    }
}
