/*
 * Streams PCM audio to the DashScope Recognition service and republishes its results as coroutine
 * flows. start builds the request from the token and opens a session wired to the shared callback.
 * sendAudio forwards frames only while a session is held, and stop ends the session and drops it.
 * The callback wraps each result in RecognitionResultData, which is marked intermediate until the
 * service flags the sentence as ended, and it turns errors into message strings. Both kinds of
 * event reach collectors through coroutines launched on the main dispatcher in the supplied scope.
 */
package com.evvotor.learnielts.utils

import android.util.Log
import com.alibaba.dashscope.audio.asr.recognition.Recognition
import com.alibaba.dashscope.audio.asr.recognition.RecognitionParam
import com.alibaba.dashscope.audio.asr.recognition.RecognitionResult
import com.alibaba.dashscope.common.ResultCallback
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * 实时语音识别器
 *
 * - 封装 DashScope Recognition
 * - 提供语音识别结果的流
 */
class RealTimeRecognizer(
    private val scope: CoroutineScope
) {
    companion object {
        private const val TAG = "调试-RealTimeRecognizer"
    }

    private var recognition: Recognition? = null

    // 使用 Kotlin Coroutines Flow 来处理事件流
    private val _recognitionEvents = MutableSharedFlow<RecognitionResultData>()
    /**
     * The backing flows have no replay or buffer. Anything emitted while nobody collects is lost,
     * and each emit suspends until the current collectors receive it.
     */
    val recognitionEvents = _recognitionEvents.asSharedFlow()

    private val _errorEvents = MutableSharedFlow<String>()
    val errorEvents = _errorEvents.asSharedFlow()

    private val callback = object : ResultCallback<RecognitionResult>() {
        override fun onEvent(result: RecognitionResult?) {
            // Null results are ignored, and each non-null result produces exactly one event
            // carrying its sentence text.
            result?.let {
                val text = it.sentence.text

                if (it.isSentenceEnd) {
                    Log.d(TAG, "✅ [最终结果] Text: '$text'")
                    emitEvent(RecognitionResultData(isIntermediate = false, recognizedText = text))
                } else {
                    Log.d(TAG, "💬 [中间结果] Text: '$text'")
                    emitEvent(RecognitionResultData(isIntermediate = true, recognizedText = text))
                }
            }
        }

        override fun onError(e: Exception?) {
            // When the exception is null, the message ends in the word null, because string
            // templates print null references that way.
            val errorMsg = "❌ 识别错误: ${e?.message}"
            Log.e(TAG, errorMsg, e)
            emitError(errorMsg)
        }

        override fun onComplete() {
            Log.d(TAG, "🚪 识别任务流结束")
        }
    }

    /**
     * Returns false after emitting an error when the token is blank or when building or calling
     * the recognizer throws. It returns true once call returns without throwing.
     */
    fun start(token: String): Boolean {
        // 验证 Token
        if (token.isBlank()) {
            val errorMsg = "❌ 启动识别失败: 无效的认证令牌 (token is null or blank)."
            emitError(errorMsg)
            return false
        }
        Log.d(TAG, "🚀 准备启动实时识别...")
        try {
            val param = RecognitionParam.builder()
                .model("paraformer-realtime-v2")
                .format("pcm")
                .sampleRate(16000)
                .apiKey(token)
                .parameter("language_hints", arrayOf("en"))
                .build()
            recognition = Recognition()
            recognition?.call(param, callback)
            Log.d(TAG, "✅ 实时识别已成功启动（已指定英文识别）")
            return true
        } catch (e: Exception) {
            val errorMsg = "❌ 启动实时识别失败: ${e.message}"
            Log.e(TAG, errorMsg, e)
            emitError(errorMsg)
            return false
        }
    }

    fun sendAudio(data: ByteArray) {
        if (recognition == null) {
            Log.w(TAG, "⚠️ 无法发送音频: Recognition 实例未创建或已停止")
            return
        }
        // ByteBuffer.wrap shares the caller's array instead of copying it.
        recognition?.sendAudioFrame(ByteBuffer.wrap(data))
    }

    fun stop() {
        Log.d(TAG, "⏹️ 停止实时识别...")
        // With no session the stop call is skipped, so a second stop only logs.
        recognition?.stop()
        recognition = null
    }

    private fun emitEvent(result: RecognitionResultData) {
        // 使用 scope 在主线程启动协程发射事件
        scope.launch(Dispatchers.Main) {
            _recognitionEvents.emit(result)
        }
    }

    private fun emitError(error: String) {
        scope.launch(Dispatchers.Main) {
            _errorEvents.emit(error)
        }
    }
}
