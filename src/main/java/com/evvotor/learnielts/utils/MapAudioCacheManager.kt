/*
 * Caches map hotspot audio on disk, keyed by the MD5 of the URL as given, so the same URL always
 * maps to the same file. A cache hit answers at once. A miss starts an asynchronous OkHttp call;
 * its callback writes a .part file, renames it into place and then answers.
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
 * 地图热点音频缓存：cacheDir/map_audio_cache/{URL 的 MD5}.{扩展名}，命中时直接返回。
 */
object MapAudioCacheManager {

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each digest byte becomes two lowercase hex digits, so a name is always 32 characters
        // plus the extension.
        return md.digest(input.toByteArray()).joinToString("") { String.format("%02x", it) }
    }

    // 命中缓存时同步回调，否则下载完成后在 OkHttp 线程回调（失败为 null）
    fun getOrDownloadAudio(context: Context, url: String, onResult: (File?) -> Unit) {
        val dir = File(context.cacheDir, "map_audio_cache").apply { mkdirs() }
        // Extension example: a last segment clip.m4a?x=1 becomes m4a?x=1 after the dot and then
        // m4a after dropping the query. A last segment with no dot falls back to mp3.
        val file = File(dir, md5(url) + "." + url.substringAfterLast('/').substringAfterLast('.', "mp3").substringBefore('?'))
        if (file.exists()) {
            onResult(file)
            return
        }
        val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("调试-MapAudioCache", "下载失败: ${e.message}")
                onResult(null)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        Log.e("调试-MapAudioCache", "下载失败，服务器响应码: ${it.code}")
                        onResult(null)
                        return
                    }
                    // 先写临时文件，完整后再改名，半截文件不会被当成缓存
                    val tmp = File(dir, file.name + ".part")
                    try {
                        // A missing body writes nothing, so the rename below fails and the result
                        // is null.
                        it.body?.byteStream()?.use { input -> tmp.outputStream().use { out -> input.copyTo(out) } }
                    } catch (e: IOException) {
                        Log.e("调试-MapAudioCache", "下载失败: ${e.message}")
                        tmp.delete()
                        onResult(null)
                        return
                    }
                    onResult(if (tmp.renameTo(file)) file else null)
                }
            }
        })
    }
}
