/*
 * Implements TrackDAO over the track table. Writes go through Room adapters and a shared
 * statement, each inside a transaction. Every read acquires a RoomSQLiteQuery, binds it and hands
 * it to list or single, which map cursor rows to Track by column name and then release the query.
 * Ids assigned on insert grow, so ascending queries return a route oldest point first.
 */
package com.quaderio.data.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quaderio.data.db.models.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Written by hand in the form Room generates, for the queries declared in TrackDAO.
 */
public final class TrackDAO_Impl implements TrackDAO {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Track> __insertionAdapterOfTrack;
    private final EntityDeletionOrUpdateAdapter<Track> __deletionAdapterOfTrack;
    private final SharedSQLiteStatement __preparedStmtOfClear;

    public TrackDAO_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfTrack = new EntityInsertionAdapter<Track>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Track value) {
                // The placeholders follow the column list in createQuery: id, lat, lon,
                // created_at, track_id, idRace, accuracy, speed, age; rotation goes into age.
                statement.bindLong(1, value.getId());
                statement.bindDouble(2, value.getLatitude());
                statement.bindDouble(3, value.getLongitude());
                statement.bindLong(4, value.getDate());
                bindNullable(statement, 5, value.getType());
                bindNullable(statement, 6, value.getRideId());
                bindNullable(statement, 7, value.getAccuracy());
                bindNullable(statement, 8, value.getSpeed());
                bindNullable(statement, 9, value.getRotation());
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next rowid. Any
                // other id is inserted as given, and OR ABORT makes a duplicate id throw and roll
                // back.
                return "INSERT OR ABORT INTO `track`(`id`,`lat`,`lon`,`created_at`,`track_id`,`idRace`,`accuracy`,`speed`,`age`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
            }
        };
        this.__deletionAdapterOfTrack = new EntityDeletionOrUpdateAdapter<Track>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Track value) {
                // Only the id is bound, so a Track deletes the row with its id whatever its other
                // fields hold; if no row matches, nothing is deleted.
                statement.bindLong(1, value.getId());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `track` WHERE `id` = ?";
            }
        };
        // One compiled statement reused across clear calls; each acquire must be paired with a
        // release.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM track WHERE 1=1";
            }
        };
    }

    private static void bindNullable(SupportSQLiteProgram statement, int index, String value) {
        // Null binds SQL NULL, and in a WHERE x = ? comparison that matches no row, so a null id
        // finds nothing.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public long insert(Track track) {
        this.__db.beginTransaction();
        try {
            // Returns the new rowid, which is the assigned id for a Track inserted with id 0.
            // Without setTransactionSuccessful, the finally block would roll the insert back.
            long id = this.__insertionAdapterOfTrack.insertAndReturnId(track);
            this.__db.setTransactionSuccessful();
            return id;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void delete(Track track) {
        this.__db.beginTransaction();
        try {
            this.__deletionAdapterOfTrack.handle(track);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void clear() {
        // The statement is acquired before the transaction and released only after endTransaction,
        // so it stays held while it runs.
        SupportSQLiteStatement statement = this.__preparedStmtOfClear.acquire();
        this.__db.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfClear.release(statement);
        }
    }

    @Override
    public List<Track> getTrackRouteByTrackId(String trackId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = ? ORDER BY id ASC", 1);
        bindNullable(query, 1, trackId);
        return list(query);
    }

    @Override
    public List<Track> getTrackRouteByRaceId(String raceId, String trackId) {
        // Both filters must match, so a point of the same ride under a different track name is
        // left out.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM track WHERE idRace=? AND track_id = ? ORDER BY id ASC", 2);
        bindNullable(query, 1, raceId);
        bindNullable(query, 2, trackId);
        return list(query);
    }

    @Override
    public Track getEmbarkPoint() {
        // The newest point of track1, the way to the client; null when that track has no points.
        return single(RoomSQLiteQuery.acquire("SELECT * FROM track WHERE track_id = 'track1' ORDER BY id DESC LIMIT 1", 0));
    }

    @Override
    public List<Track> getAllPoints() {
        return list(RoomSQLiteQuery.acquire("SELECT * FROM track ORDER BY id ASC", 0));
    }

    @Override
    public List<Track> getAllPoints(String raceId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM track  WHERE idRace=? ORDER BY id ASC", 1);
        bindNullable(query, 1, raceId);
        return list(query);
    }

    @Override
    public long count() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM track", 0);
        Cursor cursor = this.__db.query(query);
        try {
            // moveToFirst is false only for an empty cursor, which then yields 0.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
            // Closed and released even when reading throws; the query goes back to Room's pool and
            // must not be reused.
            query.release();
        }
    }

    @Override
    public Track getFirst() {
        return single(RoomSQLiteQuery.acquire("SELECT * FROM track ORDER BY id ASC LIMIT 1", 0));
    }

    @Override
    public Track getLast() {
        return single(RoomSQLiteQuery.acquire("SELECT * FROM track ORDER BY id DESC LIMIT 1", 0));
    }

    /**
     * The first row, or null when the query has none.
     */
    private Track single(RoomSQLiteQuery query) {
        // Reads every row the query returns, so callers add LIMIT 1 to keep this to one row.
        List<Track> rows = list(query);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<Track> list(RoomSQLiteQuery query) {
        Cursor cursor = this.__db.query(query);
        try {
            // Indexes are looked up by name, so the order of the SELECT * columns does not matter;
            // a missing column throws IllegalArgumentException.
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int latColumn = cursor.getColumnIndexOrThrow("lat");
            int lonColumn = cursor.getColumnIndexOrThrow("lon");
            int createdAtColumn = cursor.getColumnIndexOrThrow("created_at");
            int trackIdColumn = cursor.getColumnIndexOrThrow("track_id");
            int idRaceColumn = cursor.getColumnIndexOrThrow("idRace");
            int accuracyColumn = cursor.getColumnIndexOrThrow("accuracy");
            int speedColumn = cursor.getColumnIndexOrThrow("speed");
            int ageColumn = cursor.getColumnIndexOrThrow("age");
            List<Track> tracks = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                // Text columns stored as NULL come back as null, matching what bindNullable wrote
                // on insert.
                tracks.add(new Track(cursor.getLong(idColumn), cursor.getDouble(latColumn), cursor.getDouble(lonColumn),
                        cursor.getLong(createdAtColumn), cursor.getString(trackIdColumn), cursor.getString(idRaceColumn),
                        cursor.getString(accuracyColumn), cursor.getString(speedColumn), cursor.getString(ageColumn)));
            }
            return tracks;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
