/*
 * Sends a word and a sentence to the backend review endpoint with a bearer token, and returns the
 * feedback text or, if the call fails, the exception message.
 */
package com.evvotor.learnielts.utils

import android.util.Log
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.SentenceReviewRequest
import com.evvotor.learnielts.data.remote.SentenceReviewResponse

object AIWritingJudge {

    /**
     * 调用后端审核接口，出错时返回异常信息
     */
    suspend fun judgeSentence(
        word: String?,
        sentence: String?,
        token: String?
    ): String {

        try {
            // Null word or sentence become empty strings, so a request is always built.
            val request = SentenceReviewRequest(word.orEmpty(), sentence.orEmpty())
            // 调用接口
            val response: SentenceReviewResponse =
                ApiClient.authService.reviewSentence("Bearer $token", request)
            // 返回后端的 feedback 字段
            return response.feedback
        } catch (e: Exception) {
            // Errors are not rethrown. The caller gets the message text in place of feedback, and
            // a null message becomes the string "null".
            Log.e("", "调用后端审核接口异常：${e.message}")
            return "${e.message}"
        }
    }
}
