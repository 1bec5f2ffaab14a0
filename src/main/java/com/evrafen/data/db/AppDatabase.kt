/*
 * Declares the Room database of three tables at schema version 1 and hands out one shared instance
 * per process; MediaDao is its only DAO.
 */
package com.evrafen.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database: library items, search history and downloads. AppDatabase_Impl is the
 * generated implementation.
 */
@Database(
    entities = [MediaItemEntity::class, SearchHistoryEntity::class, DownloadEntity::class],
    version = 1,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun mediaDao(): MediaDao

    companion object {
        private const val DATABASE_NAME = "cinestream_database"

        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The volatile field is read once without the lock and again inside it, so two threads
         * cannot build two databases; the application context keeps the instance from holding an
         * Activity.
         */
        fun getInstance(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
