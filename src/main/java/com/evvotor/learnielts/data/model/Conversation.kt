/*
 * Gson model summarising one conversation by user id, its latest message and time, and how many
 * messages are unread.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class Conversation(
    @SerializedName("user_id") val userId: Int,
    @SerializedName("last_message") val lastMessage: String,
    @SerializedName("last_message_time") val lastMessageTime: Date,
    @SerializedName("unread_count") val unreadCount: Int
)
