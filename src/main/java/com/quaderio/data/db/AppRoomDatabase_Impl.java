package com.quaderio.data.db;

import c.v.n;
import c.v.v;
import c.v.x;

import com.quaderio.data.db.dao.NotificationDAO;
import com.quaderio.data.db.dao.NotificationDAO_Impl;
import com.quaderio.data.db.dao.TrackDAO;
import com.quaderio.data.db.dao.TrackDAO_Impl;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Every table in the schema appears in four places: createInvalidationTracker, createAllTables,
 * dropAllTables and validateMigration. A new table must be added to all four.
 */
public final class AppRoomDatabase_Impl extends AppRoomDatabase {
    private volatile NotificationDAO _notificationDAO;
    private volatile TrackDAO _trackDAO;

    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        c.x.a.c_2 db = super.getOpenHelper().c();
        try {
            // Both deletes share one transaction, so either both tables are emptied or neither is.
            super.beginTransaction();
            db.d0("DELETE FROM `track`");
            db.d0("DELETE FROM `notification`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            db.w1("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.s2()) {
                // SQLite rejects VACUUM inside an open transaction, so it can only run after
                // endTransaction above.
                db.d0("VACUUM");
            }
        }
    }

    @Override
    protected n createInvalidationTracker() {
        return new n(this, "track", "notification");
    }

    @Override
    protected c.x.a.d_2 createOpenHelper(c.v.d_2 configuration) {
        x openHelperCallback = new x(configuration, new x.a(4) {
            @Override
            public void createAllTables(c.x.a.c_2 db) {
                // These column types and NOT NULL flags must stay identical to the ones checked in
                // validateMigration. A mismatch makes opening after a migration throw
                // IllegalStateException.
                db.d0("CREATE TABLE IF NOT EXISTS `track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `created_at` INTEGER NOT NULL, `track_id` TEXT, `idRace` TEXT, `accuracy` TEXT, `speed` TEXT, `age` TEXT)");
                db.d0("CREATE TABLE IF NOT EXISTS `notification` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `message` TEXT, `was_read` INTEGER NOT NULL, `created_at` INTEGER NOT NULL)");
                db.d0("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 stores the schema identity hash. This literal must equal the first hash
                // string passed to the helper below.
                db.d0("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"94cd6eb4a1d1676fc2b8372edbd478da\")");
            }

            @Override
            public void dropAllTables(c.x.a.c_2 db) {
                db.d0("DROP TABLE IF EXISTS `track`");
                db.d0("DROP TABLE IF EXISTS `notification`");
            }

            @Override
            protected void onCreate(c.x.a.c_2 db) {
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int size = AppRoomDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((v.b) AppRoomDatabase_Impl.this.mCallbacks.get(i)).a(db);
                    }
                }
            }

            @Override
            public void onOpen(c.x.a.c_2 db) {
                // mDatabase is set before the invalidation tracker and the callbacks run, so both
                // see the database that was just opened.
                AppRoomDatabase_Impl.this.mDatabase = db;
                AppRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (AppRoomDatabase_Impl.this.mCallbacks != null) {
                    int size = AppRoomDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((v.b) AppRoomDatabase_Impl.this.mCallbacks.get(i)).b(db);
                    }
                }
            }

            @Override
            protected void validateMigration(c.x.a.c_2 db) {
                // The third argument is true exactly for the NOT NULL columns. The fourth is 1
                // only for id, the PRIMARY KEY.
                HashMap map = new HashMap(9);
                map.put("id", new c.v.i0.b.a("id", "INTEGER", true, 1));
                map.put("lat", new c.v.i0.b.a("lat", "REAL", true, 0));
                map.put("lon", new c.v.i0.b.a("lon", "REAL", true, 0));
                map.put("created_at", new c.v.i0.b.a("created_at", "INTEGER", true, 0));
                map.put("track_id", new c.v.i0.b.a("track_id", "TEXT", false, 0));
                map.put("idRace", new c.v.i0.b.a("idRace", "TEXT", false, 0));
                map.put("accuracy", new c.v.i0.b.a("accuracy", "TEXT", false, 0));
                map.put("speed", new c.v.i0.b.a("speed", "TEXT", false, 0));
                map.put("age", new c.v.i0.b.a("age", "TEXT", false, 0));
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                c.v.i0.b expectedTrack = new c.v.i0.b("track", map, hashSet, hashSet2);
                c.v.i0.b existingTrack = c.v.i0.b.a(db, "track");
                // A mismatch throws instead of repairing the table, so a wrong migration stops the
                // database from opening.
                if (!expectedTrack.equals(existingTrack)) {
                    throw new IllegalStateException("Migration didn't properly handle track(com.quaderio.data.db.models.Track).\n Expected:\n" + expectedTrack + "\n Found:\n" + existingTrack);
                }
                HashMap map2 = new HashMap(5);
                map2.put("id", new c.v.i0.b.a("id", "INTEGER", true, 1));
                map2.put("title", new c.v.i0.b.a("title", "TEXT", false, 0));
                map2.put("message", new c.v.i0.b.a("message", "TEXT", false, 0));
                map2.put("was_read", new c.v.i0.b.a("was_read", "INTEGER", true, 0));
                map2.put("created_at", new c.v.i0.b.a("created_at", "INTEGER", true, 0));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                c.v.i0.b expectedNotification = new c.v.i0.b("notification", map2, hashSet3, hashSet4);
                c.v.i0.b existingNotification = c.v.i0.b.a(db, "notification");
                if (!expectedNotification.equals(existingNotification)) {
                    throw new IllegalStateException("Migration didn't properly handle notification(com.quaderio.data.db.models.Notification).\n Expected:\n" + expectedNotification + "\n Found:\n" + existingNotification);
                }
            }
        }, "94cd6eb4a1d1676fc2b8372edbd478da", "0c37b24a171fafc5f210f3499bdc1b8b");
        c.x.a.d_2.b.a builder = c.x.a.d_2.b.a(configuration.b);
        builder.c(configuration.c);
        builder.b(openHelperCallback);
        return configuration.a.a(builder.a());
    }

    @Override
    public NotificationDAO notificationDao() {
        NotificationDAO notificationDAO;
        // Double-checked lazy init: the volatile field makes the unlocked fast path see a fully
        // built DAO. The lock keeps concurrent first calls from creating two instances.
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
        TrackDAO trackDAO;
        // Same double-checked pattern as notificationDao.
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
