/*
 * Downloads files over one OkHttpClient held by the manager, rewriting each URL through
 * ApiClient.contentUrl first. downloadFile streams the body into a .part file beside the target
 * and only then replaces the target. downloadManifest builds on it to put a source's manifest
 * under a fixed per-id name. Both report failure through the return value instead of throwing.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import com.evvotor.learnielts.data.remote.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 期刊下载：刊源清单存为 getManifestDir()/imported_manifest_{刊源 id}.json，.sava 与密钥文件由调用方指定位置。
 */
class FileDownloadManager(private val context: Context) {
    private val client = OkHttpClient()

    // 导入的刊源清单所在目录（首次使用时创建）
    fun getManifestDir(): File = File(context.filesDir, "periodical_manifests").apply { mkdirs() }

    // 同一刊源再次导入时覆盖旧清单；失败为 null
    suspend fun downloadManifest(url: String, id: Int): File? {
        // Example: id 7 gives imported_manifest_7.json inside the manifest directory.
        val target = File(getManifestDir(), "imported_manifest_$id.json")
        return if (downloadFile(url, target)) target else null
    }

    // 下载到 target，onProgress 报告 0..1（服务器未给长度时不报告）；成功为 true
    suspend fun downloadFile(url: String, target: File, onProgress: (Float) -> Unit = {}): Boolean = withContext(Dispatchers.IO) {
        // 先写临时文件，完整后再改名，半截文件不会被当成已下载
        val tmp = File(target.parentFile, target.name + ".part")
        try {
            client.newCall(Request.Builder().url(ApiClient.contentUrl(url)).build()).execute().use { response ->
                val body = response.body
                if (!response.isSuccessful || body == null) {
                    Log.e("调试-FileDownload", "下载失败，服务器响应码: ${response.code} ($url)")
                    return@withContext false
                }
                // contentLength is -1 when the server sends no length, which is why progress is
                // reported only for a positive total; e.g. 8192 of 16384 bytes reports 0.5.
                val total = body.contentLength()
                var done = 0L
                body.byteStream().use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            if (total > 0) onProgress(done.toFloat() / total)
                        }
                    }
                }
            }
            // The old target is removed before the rename, and the rename's own result becomes the
            // return value.
            target.delete()
            tmp.renameTo(target)
        } catch (e: Exception) {
            Log.e("调试-FileDownload", "下载失败: ${e.message} ($url)")
            tmp.delete()
            false
        }
    }
}
