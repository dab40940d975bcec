package com.quaderio.data.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A push message kept in the notification history (table `notification`).
 */
@Entity(tableName = "notification")
data class Notification(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val title: String?,
    val message: String?,
    @ColumnInfo(name = "was_read") val wasRead: Int = 0,
    @ColumnInfo(name = "created_at") val createdAt: Long
) : java.io.Serializable {

    /**
     * The push service builds it with its date and type; the type has no column.
     */
    constructor(title: String?, message: String?, date: Long, type: Int) : this(0, title, message, 0, date)
}
