package com.quaderio.data.db.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A chat message of the ride chat (table `chat_message`).
 */
@Entity(tableName = "chat_message")
data class ChatMessage(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val message: String?
)
