/*
 * Caches background music in the app's internal cache directory, naming each file by the MD5 hex
 * of its URL plus ".mp3". Because of this, the same URL always maps to the same file and no index
 * is kept. getOrDownloadBgm answers synchronously when the file exists. Otherwise it downloads
 * through OkHttp and calls back on OkHttp's worker thread with the file, or null on any failure.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import com.evvotor.learnielts.data.remote.ApiClient
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * 星图背景音乐缓存管理：使用 URL 的 MD5 作为缓存文件名。
 */
object StarMapBgmCacheManager {

    private fun getStarMapBgmCacheDir(context: Context): File {
        val dir = File(context.cacheDir, "starmap_bgm_cache")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 计算字符串的 MD5 哈希值，用于生成唯一的文件名
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Kotlin toByteArray uses UTF-8. Each of the 16 digest bytes becomes two lowercase hex
        // digits, giving 32 characters; a byte of -1 formats as "ff".
        return md.digest(input.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    /**
     * 获取或下载bgm
     */
    fun getOrDownloadBgm(context: Context, url: String, onResult: (File?) -> Unit) {
        // 使用 MD5 生成唯一的、合法的文件名
        val fileName = md5(url) + ".mp3"
        val cacheDir = getStarMapBgmCacheDir(context)
        val file = File(cacheDir, fileName)

        // Any existing file counts as a hit, whatever its size.
        if (file.exists()) {
            Log.d("调试-StarMapBgmCache", "✅ 命中本地缓存: ${file.name}")
            onResult(file)
            return
        }

        Log.d("调试-StarMapBgmCache", "📡 缓存未命中，开始下载: $url")
        // The file name is keyed on the raw url, but the request goes to
        // ApiClient.contentUrl(url).
        val request = Request.Builder().url(ApiClient.contentUrl(url)).build()

        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("调试-StarMapBgmCache", "❌ 下载失败: ${e.message}")
                onResult(null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        response.body?.byteStream()?.use { input ->
                            file.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e: IOException) {
                        // Deleting the partial file keeps the existence check above from treating
                        // it as cached.
                        file.delete()
                        Log.e("调试-StarMapBgmCache", "❌ 下载失败: ${e.message}")
                        onResult(null)
                        return
                    }
                    Log.d("调试-StarMapBgmCache", "✅ 下载成功并缓存至: ${file.absolutePath}")
                    onResult(file)
                } else {
                    Log.e("调试-StarMapBgmCache", "❌ 下载失败，服务器响应码: ${response.code}")
                    // Closing releases the connection of the failed response.
                    response.close()
                    onResult(null)
                }
            }
        })
    }
}
