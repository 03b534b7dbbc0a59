/*
 * Provides a single process-wide Room database of homophones. On first use it copies the
 * prepackaged homophones_list.db asset and then serves queries through HomophoneDao.
 */
package com.evvotor.learnielts.data.room

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [HomophoneEntity::class], version = 1, exportSchema = false)
abstract class HomophoneDatabase : RoomDatabase() {
    abstract fun homophoneDao(): HomophoneDao

    companion object {
        private const val DATABASE_NAME = "homophones_list.db"

        @Volatile
        private var INSTANCE: HomophoneDatabase? = null

        fun getInstance(context: Context): HomophoneDatabase {
            // The volatile field lets callers skip the lock once the database is built. The second
            // check inside synchronized stops two threads from building two instances.
            // applicationContext is used so that no Activity is held.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    HomophoneDatabase::class.java,
                    DATABASE_NAME
                )
                .createFromAsset(DATABASE_NAME)
                .build().also { INSTANCE = it }
            }
        }
    }
}
