package com.evvotor.learnielts.utils

import android.content.Context
import android.media.MediaRecorder
import android.util.Log
import java.io.File

/**
 * 按住录音：startRecording 开始录到缓存目录的 .amr 文件，stopRecording 结束并交出该文件。
 */
class AudioRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null

    fun startRecording(): File? {
        stopRecording()?.delete()
        val file = File(context.cacheDir, "rec_${System.currentTimeMillis()}.amr")
        return try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            outputFile = file
            file
        } catch (e: Exception) {
            Log.e("录音", "开始录音失败", e)
            recorder?.release()
            recorder = null
            null
        }
    }

    // 未在录音时返回 null
    fun stopRecording(): File? {
        val r = recorder ?: return null
        recorder = null
        return try {
            r.stop()
            outputFile
        } catch (e: Exception) {
            Log.e("录音", "停止录音失败", e)
            outputFile?.delete()
            null
        } finally {
            r.release()
            outputFile = null
        }
    }
}
