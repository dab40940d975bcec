/*
 * Builds the SQLite database behind the abstract database class. A Room open helper creates the
 * track and notification tables at schema version 4, checks their shape after a migration, and
 * stores an identity hash that later opens compare against. Opening stores the connection, starts
 * the invalidation tracker on it, and then runs any registered callbacks. Each DAO getter builds
 * its implementation once and returns that same instance afterwards. clearAllTables empties both
 * tables in one transaction and then reclaims disk space.
 */
package com.quaderio.data.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.quaderio.data.db.dao.NotificationDAO;
import com.quaderio.data.db.dao.NotificationDAO_Impl;
import com.quaderio.data.db.dao.TrackDAO;
import com.quaderio.data.db.dao.TrackDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    /**
     * Both DAO fields start null and are filled by double-checked locking in their getters;
     * volatile makes a filled field visible to other threads that never take the lock.
     */
    private volatile NotificationDAO _notificationDAO;
    private volatile TrackDAO _trackDAO;

    @Override
    public void clearAllTables() {
        // Wiping the tables is blocking disk work, so the call is refused on the main thread.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        // Both deletes share one transaction, so either both tables are emptied or, on failure,
        // neither is.
        try {
            super.beginTransaction();
            db.execSQL("DELETE FROM `track`");
            db.execSQL("DELETE FROM `notification`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The checkpoint copies write-ahead log pages into the main file, and VACUUM then
            // shrinks that file. SQLite cannot run VACUUM inside a transaction, so it is skipped
            // while the caller still holds an outer one.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only these two table names can be observed; a write to either marks queries that read it
        // as stale.
        return new InvalidationTracker(this, "track", "notification");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // 4 is the schema version; the strings passed after the delegate are the hashes the helper
        // compares with the one stored in room_master_table when an existing file is opened.
        RoomOpenHelper openHelperCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `created_at` INTEGER NOT NULL, `track_id` TEXT, `idRace` TEXT, `accuracy` TEXT, `speed` TEXT, `age` TEXT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `message` TEXT, `was_read` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
                // Fixed row 42 holds the identity hash that later opens read back; INSERT OR
                // REPLACE overwrites that row whenever the tables are rebuilt.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"94cd6eb4a1d1676fc2b8372edbd478da\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `track`");
                db.execSQL("DROP TABLE IF EXISTS `notification`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int size = AppRoomDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppRoomDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The connection is stored before the tracker is initialised, so the tracker and
                // the callbacks that follow can use it.
                AppRoomDatabase_Impl.this.mDatabase = db;
                AppRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int size = AppRoomDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        AppRoomDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // In each Column, the boolean marks NOT NULL, and the last argument is the
                // primary-key position: 1 for id and 0 for columns outside the key.
                HashMap<String, TableInfo.Column> columnsTrack = new HashMap<>(9);
                columnsTrack.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columnsTrack.put("lat", new TableInfo.Column("lat", "REAL", true, 0));
                columnsTrack.put("lon", new TableInfo.Column("lon", "REAL", true, 0));
                columnsTrack.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
                columnsTrack.put("track_id", new TableInfo.Column("track_id", "TEXT", false, 0));
                columnsTrack.put("idRace", new TableInfo.Column("idRace", "TEXT", false, 0));
                columnsTrack.put("accuracy", new TableInfo.Column("accuracy", "TEXT", false, 0));
                columnsTrack.put("speed", new TableInfo.Column("speed", "TEXT", false, 0));
                columnsTrack.put("age", new TableInfo.Column("age", "TEXT", false, 0));
                HashSet<TableInfo.ForeignKey> foreignKeysTrack = new HashSet<>(0);
                HashSet<TableInfo.Index> indicesTrack = new HashSet<>(0);
                TableInfo expectedTrack = new TableInfo("track", columnsTrack, foreignKeysTrack, indicesTrack);
                TableInfo existingTrack = TableInfo.read(db, "track");
                // Any difference in columns, types, nullability, keys or indices between what a
                // migration left and this schema fails the open, with both descriptions in the
                // message.
                if (!expectedTrack.equals(existingTrack)) {
                    throw new IllegalStateException("Migration didn't properly handle track(com.quaderio.data.db.models.Track).\n Expected:\n" + expectedTrack + "\n Found:\n" + existingTrack);
                }
                HashMap<String, TableInfo.Column> columnsNotification = new HashMap<>(5);
                columnsNotification.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columnsNotification.put("title", new TableInfo.Column("title", "TEXT", false, 0));
                columnsNotification.put("message", new TableInfo.Column("message", "TEXT", false, 0));
                columnsNotification.put("was_read", new TableInfo.Column("was_read", "INTEGER", true, 0));
                columnsNotification.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> foreignKeysNotification = new HashSet<>(0);
                HashSet<TableInfo.Index> indicesNotification = new HashSet<>(0);
                TableInfo expectedNotification = new TableInfo("notification", columnsNotification, foreignKeysNotification, indicesNotification);
                TableInfo existingNotification = TableInfo.read(db, "notification");
                if (!expectedNotification.equals(existingNotification)) {
                    throw new IllegalStateException("Migration didn't properly handle notification(com.quaderio.data.db.models.Notification).\n Expected:\n" + expectedNotification + "\n Found:\n" + existingNotification);
                }
            }
        }, "94cd6eb4a1d1676fc2b8372edbd478da", "0c37b24a171fafc5f210f3499bdc1b8b");
        // The configured name and the callback above are handed to whichever helper factory the
        // configuration supplies.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
        builder.name(configuration.name);
        builder.callback(openHelperCallback);
        return configuration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public NotificationDAO notificationDao() {
        NotificationDAO notificationDAO;
        // Once the DAO exists this returns without locking; the second null check inside the lock
        // stops two threads that both saw null from building two instances.
        if (this._notificationDAO != null) {
            return this._notificationDAO;
        }
        synchronized (this) {
            if (this._notificationDAO == null) {
                this._notificationDAO = new NotificationDAO_Impl(this);
            }
            notificationDAO = this._notificationDAO;
        }
        return notificationDAO;
    }

    @Override
    public TrackDAO trackDAO() {
        // Same lazy, single-instance pattern as notificationDao.
        TrackDAO trackDAO;
        if (this._trackDAO != null) {
            return this._trackDAO;
        }
        synchronized (this) {
            if (this._trackDAO == null) {
                this._trackDAO = new TrackDAO_Impl(this);
            }
            trackDAO = this._trackDAO;
        }
        return trackDAO;
    }
}
