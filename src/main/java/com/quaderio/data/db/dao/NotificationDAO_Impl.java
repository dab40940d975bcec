/*
 * Stores and reads notifications with SQL. One insert statement binds a Notification's fields, a
 * shared update statement marks a single row as read, and two queries either list every row newest
 * first or count the rows. Both writes run inside a database transaction. Each reused statement or
 * pooled query is released in a finally block, so it is returned even when the SQL fails.
 */
package com.quaderio.data.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quaderio.data.db.models.Notification;

import java.util.ArrayList;
import java.util.List;

public final class NotificationDAO_Impl implements NotificationDAO {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<Notification> __insertionAdapterOfNotification;
    private final SharedSQLiteStatement __preparedStmtOfUpdateWasReadToTrue;

    public NotificationDAO_Impl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfNotification = new EntityInsertionAdapter<Notification>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement, Notification value) {
                // Bind positions 1 to 5 follow the column order in createQuery. Null title or
                // message is bound as NULL through its own call instead of bindString.
                statement.bindLong(1, value.getId());
                if (value.getTitle() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, value.getTitle());
                }
                if (value.getMessage() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, value.getMessage());
                }
                statement.bindLong(4, value.getWasRead());
                statement.bindLong(5, value.getCreatedAt());
            }

            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next
                // autoincrement id. A nonzero id is kept, and if that id already exists, OR ABORT
                // makes the insert fail with a constraint error.
                return "INSERT OR ABORT INTO `notification`(`id`,`title`,`message`,`was_read`,`created_at`) VALUES (nullif(?, 0),?,?,?,?)";
            }
        };
        this.__preparedStmtOfUpdateWasReadToTrue = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "UPDATE notification SET was_read = 1 WHERE id = ?";
            }
        };
    }

    @Override
    public void insert(Notification note) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfNotification.insert(note);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void updateWasReadToTrue(int id) {
        // The statement is borrowed from a shared slot and must be released in finally so later
        // calls can reuse it; an id that matches no row updates nothing and does not throw.
        SupportSQLiteStatement statement = this.__preparedStmtOfUpdateWasReadToTrue.acquire();
        this.__db.beginTransaction();
        try {
            statement.bindLong(1, id);
            statement.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateWasReadToTrue.release(statement);
        }
    }

    @Override
    public List<Notification> getAllNotifications() {
        // Descending id order puts the latest auto-assigned rows first.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM notification ORDER BY id DESC", 0);
        Cursor cursor = this.__db.query(query);
        try {
            // Indexes are looked up once by column name, so the loop does not rely on the table's
            // column order; a missing column throws.
            int idColumn = cursor.getColumnIndexOrThrow("id");
            int titleColumn = cursor.getColumnIndexOrThrow("title");
            int messageColumn = cursor.getColumnIndexOrThrow("message");
            int wasReadColumn = cursor.getColumnIndexOrThrow("was_read");
            int createdAtColumn = cursor.getColumnIndexOrThrow("created_at");
            List<Notification> notifications = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                notifications.add(new Notification(cursor.getInt(idColumn), cursor.getString(titleColumn), cursor.getString(messageColumn), cursor.getInt(wasReadColumn), cursor.getLong(createdAtColumn)));
            }
            return notifications;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public long count() {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM notification", 0);
        Cursor cursor = this.__db.query(query);
        try {
            // COUNT(*) yields one row even for an empty table, giving 0; the 0L fallback covers a
            // cursor with no row at all.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        } finally {
            cursor.close();
            query.release();
        }
    }
}
