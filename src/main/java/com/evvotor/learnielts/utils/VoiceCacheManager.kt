package com.evvotor.learnielts.utils

import android.content.Context
import java.io.File

/**
 * 句子音频缓存目录（cacheDir/voice_cache），文件名为音频 URL 的 MD5 加 ".mp3"。
 */
object VoiceCacheManager {
    fun getVoiceCacheDir(context: Context): File =
        File(context.cacheDir, "voice_cache").apply { if (!exists()) mkdirs() }
}
