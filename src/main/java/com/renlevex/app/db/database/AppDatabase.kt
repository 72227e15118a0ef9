/*
 * Declares the Room database for messages, rooms and role contents at schema version 3, and hands
 * out one lazily built instance for the whole process.
 */
package com.renlevex.app.db.database

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import app.db.access.ChatDao
import app.db.entity.RoomEntity

import com.calnotix.chatui.enity.MessageInfo
import com.renlevex.app.db.model.RoleContentInfo

/**
 * If the stored version differs and no migration is defined, fallbackToDestructiveMigration
 * recreates the tables and drops their data.
 */
private const val CURRENT_DATABASE_VERSION = 3

@Database(entities = arrayOf(MessageInfo::class, RoomEntity::class, RoleContentInfo::class), version = CURRENT_DATABASE_VERSION, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        @Volatile
        private var instance: AppDatabase? = null
        fun getDatabase(context: Context): AppDatabase {
            // The context is used only on the first build, and only its application context is
            // kept, so no activity is held by the database.
            return buildDatabase(context)
        }

        /**
         * The null check is repeated inside the lock, so two threads arriving together share one
         * database. Main-thread queries are allowed, so callers may query synchronously.
         */
        private fun buildDatabase(context: Context): AppDatabase {
            // The fast path reads the volatile field without the lock, once the instance exists.
            return instance
                ?: synchronized(this) {
                    val db = instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "xhy_app.db").allowMainThreadQueries().fallbackToDestructiveMigration().build()
                    instance = db;
                    db
                }
        }
    }

    abstract val messageDao: ChatDao
}
