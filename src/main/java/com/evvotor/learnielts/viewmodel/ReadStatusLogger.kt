/*
 * Logs each Boolean read status received for one article ID.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log

class ReadStatusLogger(private val articleId: String) {
    fun invoke(it: Boolean) {
        Log.d("调试-状态排查", "[VM] 数据库为 ID '$articleId' 返回状态: $it")
    }
}
