/*
 * Room access to the chat_message table: loads all messages ordered by id, inserts any number at
 * once, and deletes every row.
 */
package com.quaderio.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.quaderio.data.db.models.ChatMessage

@Dao
interface ChatDao {

    @Query("SELECT * FROM chat_message ORDER BY id")
    suspend fun getAll(): List<ChatMessage>

    @Insert
    suspend fun insert(vararg messages: ChatMessage)

    @Query("DELETE FROM chat_message")
    suspend fun clear()
}
