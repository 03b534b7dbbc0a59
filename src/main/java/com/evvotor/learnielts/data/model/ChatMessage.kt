/*
 * Models one chat message between two user ids, with Gson turning the timestamp text into a Date
 * per its configured format.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName
import java.util.Date

data class ChatMessage(
    @SerializedName("sender_id") val senderId: Int,
    @SerializedName("receiver_id") val receiverId: Int,
    @SerializedName("message_content") val messageContent: String,
    @SerializedName("timestamp") val timestamp: Date
)
