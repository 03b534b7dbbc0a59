/*
 * Gson model of a day's study session: new and review word lists plus two flags defaulting to
 * false.
 */
package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

data class DailySessionResponse(
    @SerializedName("new_words") val newWords: List<String>,
    @SerializedName("review_words") val reviewWords: List<String>,
    @SerializedName("is_new_word_paused") val newWordPaused: Boolean = false,
    @SerializedName("is_backlog_session") val backlogSession: Boolean = false
) {
    /**
     * Expose the flags under names matching their JSON keys.
     */
    fun isNewWordPaused() = newWordPaused
    fun isBacklogSession() = backlogSession
}
