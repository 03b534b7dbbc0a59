/*
 * Computes where cached videos live without downloading or checking anything. getVideoFile maps a
 * URL to video_cache/<md5 hex>.mp4 under the internal cache directory, using the same hashing as
 * the background music cache. The directory is created on demand.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * 视频缓存管理工具
 * 负责视频缓存目录的获取和文件路径的生成。
 */
object VideoCacheManager {

    /**
     * 获取视频缓存的根目录
     */
    fun getVideoCacheDir(context: Context): File {
        val dir = File(context.cacheDir, "video_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 获取指定视频 URL 的本地缓存文件对象
     */
    fun getVideoFile(context: Context, videoUrl: String): File {
        // 使用 MD5 生成唯一的文件名
        val fileName = md5(videoUrl) + ".mp4"
        // The returned file may not exist yet; callers check for it and fill it themselves.
        return File(getVideoCacheDir(context), fileName)
    }

    /**
     * 计算字符串的 MD5 哈希值
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).joinToString("") { String.format("%02x", it) }
    }
}
