/*
 * Provides the single app-wide Room database for saved articles and word entries, kept in
 * sava_user_data.db. getInstance reads the volatile field without locking and builds only if it is
 * still null inside the lock.
 */
package com.evvotor.learnielts.data.room

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [ArticleDetailEntity::class, WordEntryEntity::class],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class SavaUserDatabase : RoomDatabase() {
    abstract fun articleDao(): ArticleDao

    companion object {
        @Volatile
        private var INSTANCE: SavaUserDatabase? = null

        fun getInstance(context: Context): SavaUserDatabase {
            return INSTANCE ?: synchronized(this) {
                // A schema version change drops and recreates the tables instead of migrating, so
                // saved data is lost.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SavaUserDatabase::class.java,
                    "sava_user_data.db"
                ).fallbackToDestructiveMigration().build()
                INSTANCE = instance
                instance
            }
        }
    }
}
