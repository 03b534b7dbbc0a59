/*
 * Room database over the dictionary.db that ships with the app, built at most once per process
 * through double-checked locking in getInstance.
 */
package com.evvotor.learnielts.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

// 词典数据库：随应用打包的 dictionary.db（word_table）
@Database(entities = [WordEntryEntity::class], version = 1, exportSchema = false)
abstract class DictionaryDatabase : RoomDatabase() {
    abstract fun dictionaryDao(): DictionaryDao

    companion object {
        private const val DATABASE_NAME = "dictionary.db"

        /**
         * Volatile so the instance written inside synchronized is seen by the unlocked first read.
         */
        @Volatile
        private var INSTANCE: DictionaryDatabase? = null

        fun getInstance(context: Context): DictionaryDatabase =
            INSTANCE ?: synchronized(this) {
                // Checked again because another thread may have built the instance while this one
                // waited. The application context is used so no Activity is held, and
                // createFromAsset copies the packaged file on first creation.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, DictionaryDatabase::class.java, DATABASE_NAME)
                    .createFromAsset(DATABASE_NAME)
                    .build().also { INSTANCE = it }
            }
    }
}
