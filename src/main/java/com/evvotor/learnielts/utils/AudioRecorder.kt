/*
 * Records from the microphone in two independent modes. Hold-to-record keeps audio in memory and
 * writes a WAV file on stop; streaming hands PCM chunks to a callback from a coroutine. In
 * hold-to-record, the record field is also the stop signal: the reader thread loops only while
 * record still points at its own AudioRecord. Captured bytes sit in pcm, and both the thread and
 * stopRecording lock on that stream object.
 */
package com.evvotor.learnielts.utils

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 按住录音：startRecording 开始从麦克风读 16 kHz 单声道 16 位 PCM，stopRecording 结束并把录音写成
 * 缓存目录里的 .wav 文件交出（服务器按 WAV 识别）。
 */
class AudioRecorder(private val context: Context) {
    private var record: AudioRecord? = null
    private var readThread: Thread? = null
    private var pcm = ByteArrayOutputStream()
    private var outputFile: File? = null

    @SuppressLint("MissingPermission") // 调用方先检查 RECORD_AUDIO
    fun startRecording(): File? {
        // Starting again throws away any unfinished recording: stopRecording writes its file, and
        // the file is then deleted.
        stopRecording()?.delete()
        val file = File(context.cacheDir, "rec_${System.currentTimeMillis()}.wav")
        return try {
            // The buffer is at least 3200 bytes even when the platform minimum is smaller.
            val bufSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200)
            val r = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize)
            record = r
            r.startRecording()
            val out = ByteArrayOutputStream().also { pcm = it }
            outputFile = file
            // 读到 stop 为止；读不到数据时稍等再读
            readThread = Thread {
                val buf = ByteArray(bufSize)
                while (record === r) {
                    val n = r.read(buf, 0, buf.size)
                    if (n > 0) synchronized(out) { out.write(buf, 0, n) } else Thread.sleep(10)
                }
            }.apply { start() }
            // The returned file does not exist yet; only stopRecording writes it.
            file
        } catch (e: Exception) {
            Log.e("录音", "开始录音失败", e)
            record?.release()
            record = null
            null
        }
    }

    // 未在录音或没录到声音时返回 null
    fun stopRecording(): File? {
        val r = record ?: return null
        val file = outputFile
        // Clearing record before the join makes the reader thread's loop condition false, so the
        // join normally returns once the current read ends.
        record = null
        outputFile = null
        return try {
            readThread?.join(1000)
            r.stop()
            val data = synchronized(pcm) { pcm.toByteArray() }
            // If no bytes were read, no file is ever written and the result is null; otherwise
            // header plus data goes into the file.
            if (data.isEmpty() || file == null) null else file.apply { writeBytes(wavHeader(data.size) + data) }
        } catch (e: Exception) {
            Log.e("录音", "停止录音失败", e)
            file?.delete()
            null
        } finally {
            r.release()
            readThread = null
        }
    }

    // 实时识别：边录边把 16 kHz PCM 分块交给 onAudio（每块一个新数组，长度即读到的字节数），stopStreaming 为止
    @Volatile private var streaming = false
    var streamingJob: Job? = null
        private set

    @SuppressLint("MissingPermission") // 调用方先检查 RECORD_AUDIO
    fun startStreaming(scope: CoroutineScope, onAudio: (ByteArray, Int) -> Unit) {
        stopStreaming()
        val bufSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 3200)
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize).apply {
                // If starting fails, the recorder is released before the error reaches the outer
                // catch, so a failed start leaves nothing open.
                try { startRecording() } catch (e: Exception) { release(); throw e }
            }
        } catch (e: Exception) {
            Log.e("录音", "开始实时录音失败", e)
            return
        }
        streaming = true
        // The job's finally stops and releases the recorder, so cancelling the job or clearing
        // streaming is enough to free the microphone.
        streamingJob = scope.launch(Dispatchers.IO) {
            try {
                val buf = ByteArray(bufSize)
                while (streaming && isActive) {
                    val n = r.read(buf, 0, buf.size)
                    if (n > 0) onAudio(buf.copyOf(n), n) else delay(10)
                }
            } finally {
                runCatching { r.stop() }
                r.release()
            }
        }
    }

    fun stopStreaming() {
        streaming = false
        streamingJob?.cancel()
    }

    // 44 字节的 RIFF/WAVE 头（PCM、单声道、16 位）
    private fun wavHeader(dataSize: Int): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + dataSize); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2)
        putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataSize)
    }.array()

    companion object {
        const val SAMPLE_RATE = 16000
    }
}
