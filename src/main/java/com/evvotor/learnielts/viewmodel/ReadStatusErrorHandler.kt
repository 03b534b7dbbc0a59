/*
 * Logs a failure of the read-status flow, then emits false so collectors still receive a status.
 */
package com.evvotor.learnielts.viewmodel

import android.util.Log

import kotlinx.coroutines.flow.FlowCollector

class ReadStatusErrorHandler {
    suspend fun invoke(collector: FlowCollector<Boolean>, e: Throwable) {
        Log.e("调试-状态排查", "[VM] 获取状态 Flow 出错: ${e.message}")
        collector.emit(false) // 出错时也返回 false
    }
}
