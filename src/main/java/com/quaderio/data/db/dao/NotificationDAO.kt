/*
 * Room DAO for the notification history. Rows inserted with id 0 get an assigned id, and
 * updateWasReadToTrue sets was_read to 1 for one id and changes nothing for an unknown id.
 */
package com.quaderio.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quaderio.data.db.models.Notification

@Dao
interface NotificationDAO {

    @Insert
    fun insert(note: Notification)

    @Query("UPDATE notification SET was_read = 1 WHERE id = :id")
    fun updateWasReadToTrue(id: Int)

    /**
     * Newest first.
     */
    @Query("SELECT * FROM notification ORDER BY id DESC")
    fun getAllNotifications(): List<Notification>

    @Query("SELECT COUNT(*) FROM notification")
    fun count(): Long
}
