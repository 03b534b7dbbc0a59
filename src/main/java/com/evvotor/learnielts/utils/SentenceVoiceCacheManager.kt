/*
 * Keeps a disk cache of sentence audio in a subfolder of the app's external files directory, or of
 * the internal cache directory when that is unavailable, plus a JSON file that maps each caller
 * key to a file name in that folder. Callers first call getOrDownloadSentenceVoice, which answers
 * synchronously with the cached file or null. On null, they call downloadAndCache with the server
 * file name, which fetches it asynchronously, writes it into the folder and records the key. The
 * map is read from disk on every call rather than kept in memory. Every file name passes through
 * resolveInDir before use.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

object SentenceVoiceCacheManager {
    private const val CACHE_SUB_DIR = "sentence_voice"
    private const val MAP_FILE_NAME = "sentence_voice_map.json"

    private fun getSentenceCacheDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is not available, so the folder
        // can move between the two roots.
        val dir = context.getExternalFilesDir(null) ?: context.cacheDir
        val cacheDir = File(dir, CACHE_SUB_DIR)
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
            Log.d("调试-SentenceCache", "✅ 创建例句语音缓存目录: ${cacheDir.absolutePath}")
        }
        return cacheDir
    }

    private fun resolveInDir(dir: File, name: String): File? {
        return try {
            // Canonicalizing both paths resolves ".." segments and symlinks before comparing. For
            // example, "a/../b.mp3" becomes base/b.mp3 and is accepted, while "../x.mp3" lands
            // outside the folder and yields null.
            val base = dir.canonicalFile
            val target = File(base, name).canonicalFile
            // The appended separator stops a sibling such as "sentence_voice2" from passing the
            // prefix test. It also rejects a name that resolves to the folder itself.
            if (target.path.startsWith(base.path + File.separator)) target else null
        } catch (e: IOException) {
            // A path that cannot be canonicalized is treated as invalid, the same as one outside
            // the folder.
            null
        }
    }

    private fun getMappingFile(context: Context): File {
        return File(getSentenceCacheDir(context), MAP_FILE_NAME)
    }

    private fun loadMapping(context: Context): MutableMap<String, String> {
        val file = getMappingFile(context)
        // On first use there is no map file, so every key is a miss.
        if (!file.exists()) return mutableMapOf()
        return try {
            val json = JSONObject(file.readText())
            // If the file is unreadable or not valid JSON, an empty map is returned. The next
            // successful download then overwrites the file with only its own entry.
            json.keys().asSequence().associateWithTo(mutableMapOf()) { json.getString(it) }
        } catch (e: Exception) {
            Log.e("调试-SentenceCache", "❌ 读取例句映射文件失败: ${e.message}")
            mutableMapOf()
        }
    }

    private fun saveMapping(context: Context, mapping: Map<String, String>) {
        try {
            val mappingFile = getMappingFile(context)
            // Failures are logged and swallowed, so a download still reports success even if its
            // entry was not saved.
            val jsonString = JSONObject(mapping).toString(2)
            mappingFile.writeText(jsonString)
            Log.d("调试-SentenceCache", "✅ 例句映射文件已更新。")
        } catch (e: Exception) {
            Log.e("调试-SentenceCache", "❌ 保存例句映射文件失败: ${e.message}")
        }
    }

    /**
     * 检查本地缓存中是否存在语音，存在则回调该文件，否则回调 null。
     */
    fun getOrDownloadSentenceVoice(context: Context, uniqueKey: String, onResult: (File?) -> Unit) {
        val mapping = loadMapping(context)
        val cacheDir = getSentenceCacheDir(context)

        // 1. 查询本地缓存
        mapping[uniqueKey]?.let { fileName ->
            val localFile = resolveInDir(cacheDir, fileName)
            // An entry whose file was deleted, or whose name escapes the folder, falls through to
            // the miss path below.
            if (localFile != null && localFile.exists()) {
                Log.d("调试-SentenceCache", "✅ 命中本地缓存: Key='$uniqueKey', File='${localFile.name}'")
                onResult(localFile)
                // This returns from getOrDownloadSentenceVoice itself, because let is inline, so
                // onResult runs only once.
                return
            } else {
                Log.w("调试-SentenceCache", "⚠️ 映射存在但文件丢失: Key='$uniqueKey', File='${localFile?.name ?: fileName}'，将重新下载。")
            }
        }

        // 2. 本地缓存未命中
        Log.d("调试-SentenceCache", "❌ 本地缓存未命中: Key='$uniqueKey'，需要从网络获取。")
        // Unlike downloadAndCache, this callback runs synchronously on the caller's thread.
        onResult(null) // 通知调用方需要下载
    }

    /**
     * 下载指定的例句语音文件并更新缓存映射。
     */
    fun downloadAndCache(context: Context, uniqueKey: String, voiceFileName: String, onResult: (File?) -> Unit) {
        val sentenceCacheDir = getSentenceCacheDir(context)
        val targetFile = resolveInDir(sentenceCacheDir, voiceFileName)
        // An unsafe name is rejected before any network request is made.
        if (targetFile == null) {
            Log.e("调试-SentenceCache", "❌ 无效的语音文件名: $voiceFileName")
            onResult(null)
            return
        }
        val url = "https://api.voice-host.example/sentence_voice/$voiceFileName"
        Log.d("调试-SentenceCache", "🌐 开始下载例句语音: $url")

        val request = Request.Builder().url(url).build()
        // OkHttp enqueue delivers these callbacks on its own worker thread, so onResult is not
        // called on the main thread here.
        OkHttpClient().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("调试-SentenceCache", "❌ 下载失败: ${e.message}")
                onResult(null)
            }
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        response.body?.byteStream()?.use { input ->
                            targetFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e: IOException) {
                        // The partly written file is removed so that a later lookup never finds
                        // truncated audio.
                        targetFile.delete()
                        Log.e("调试-SentenceCache", "❌ 下载失败: ${e.message}")
                        onResult(null)
                        return
                    }
                    Log.d("调试-SentenceCache", "✅ 下载成功并缓存至: ${targetFile.absolutePath}")

                    // Concurrent downloads each read, modify and write the whole map. Without the
                    // lock, one could overwrite another's new entry.
                    synchronized(SentenceVoiceCacheManager) {
                        val mapping = loadMapping(context)
                        mapping[uniqueKey] = voiceFileName
                        saveMapping(context, mapping)
                    }
                    onResult(targetFile)
                } else {
                    Log.e("调试-SentenceCache", "❌ 下载失败，服务器响应码: ${response.code}")
                    // Closing the unsuccessful response releases its connection.
                    response.close()
                    onResult(null)
                }
            }
        })
    }
}
