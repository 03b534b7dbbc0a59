package com.evvotor.learnielts.utils

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import java.io.File

/**
 * 播放一个本地音频文件；新的播放先停掉上一个。
 */
object AudioPlayer {
    private var player: MediaPlayer? = null

    fun play(context: Context, file: File) {
        stop()
        try {
            player = MediaPlayer().apply {
                setDataSource(file.absolutePath)
                setOnCompletionListener { stop() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("调试-AudioPlayer", "播放失败: ${file.name}", e)
            stop()
        }
    }

    fun stop() {
        player?.release()
        player = null
    }
}
