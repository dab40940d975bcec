/*
 * Keeps one database per process. get() returns the cached instance or falls back to the Parse
 * application context, and the synchronized get(context) checks again inside the lock before
 * building, so concurrent first calls share one instance. Queries may run on the main thread
 * because the builder allows it.
 */
package com.quaderio.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.parse.Parse
import com.quaderio.data.db.dao.NotificationDAO
import com.quaderio.data.db.dao.TrackDAO
import com.quaderio.data.db.models.Notification
import com.quaderio.data.db.models.Track

/**
 * The app's local database: track points and the notification history. AppRoomDatabase_Impl is
 * the generated implementation.
 */
@Database(entities = [Track::class, Notification::class], version = 4)
abstract class AppRoomDatabase : RoomDatabase() {

    abstract fun notificationDao(): NotificationDAO

    abstract fun trackDAO(): TrackDAO

    companion object {
        /**
         * Volatile so the unlocked read in get() sees an instance built by another thread.
         */
        @Volatile
        private var instance: AppRoomDatabase? = null

        /**
         * Uses the application context Parse was initialized with.
         */
        fun get(): AppRoomDatabase = instance ?: get(Parse.getApplicationContext())

        @Synchronized
        fun get(context: Context): AppRoomDatabase = instance
            ?: Room.databaseBuilder(context.applicationContext, AppRoomDatabase::class.java, "app_database")
                .allowMainThreadQueries()
                .build()
                .also { instance = it }
    }
}
