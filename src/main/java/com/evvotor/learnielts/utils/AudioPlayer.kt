/*
 * Plays one local file at a time through a shared MediaPlayer. play and stop lock the same object,
 * and every way out of playback ends in stop, which releases the player.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import java.io.File

/**
 * 播放本地音频文件的单例：同一时间只放一个，play 会先停掉上一个。
 */
object AudioPlayer {
    private var player: MediaPlayer? = null

    @Synchronized
    fun play(context: Context, file: File) {
        stop()
        try {
            player = MediaPlayer()
            player?.apply {
                setDataSource(context, Uri.fromFile(file))
                // Finishing the file releases the player, so nothing stays allocated after normal
                // playback.
                setOnCompletionListener { stop() }
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e("AudioPlayer", "播放失败: ${file.name}", e)
            stop()
        }
    }

    @Synchronized
    fun stop() {
        player?.let {
            runCatching { if (it.isPlaying) it.stop() }
            it.release()
        }
        player = null
    }
}
