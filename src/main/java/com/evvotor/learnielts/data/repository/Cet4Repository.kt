/*
 * Fetches CET-4 exam content over HTTP. getTestManifest downloads a JSON array of exam file names,
 * and getExamDetail downloads one named file and parses it into a Cet4Exam. Both methods read the
 * active content prefix from authViewModel at call time and build their URL under it. Both run a
 * blocking OkHttp call on the IO dispatcher. Every failure, including a missing prefix, an HTTP
 * error or an exception, ends in an empty list or null instead of a thrown error.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log

import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.viewmodel.AuthViewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * CET-4 数据仓库。
 *
 * - **动态发现**: `getTestManifest` 方法用于从服务器获取可用的 CET-4 试卷文件名列表。
 * - **纯粹的客户端**: 此仓库只负责“获取列表”和“获取详情”，完全由外部数据源驱动。
 */
class Cet4Repository(
    private val authService: AuthService,
    private val authViewModel: AuthViewModel
) {
    /**
     * One client is created per repository instance and shared by both methods, so their requests
     * reuse its connection pool.
     */
    private val httpClient = OkHttpClient()

    /**
     * 1. 从服务器动态获取所有可用的 CET-4 试卷文件名。
     * 清单地址由当前激活的内容群组前缀决定。
     *
     * @param token 用户授权令牌。
     * @return 一个包含所有可用 JSON 文件名的字符串列表。
     */
    suspend fun getTestManifest(token: String): List<String> {
        // The prefix is read once per call, so switching content groups only affects later calls;
        // a null prefix returns an empty list before any request is made.
        val currentPrefix = authViewModel.contentPrefix.value ?: run {
            Log.w("调试-Cet4Repository", "用户未激活任何内容群组，返回空列表。")
            return emptyList()
        }
        val url =
            "https://cdn.example/${currentPrefix}manifests/tests_cet4.json"

        Log.d("调试-Cet4Repository", "正在从动态 URL 获取清单: $url")

        // execute() blocks the calling thread, so the request is moved onto Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
                val response = httpClient.newCall(request).execute()

                // 1. 专门处理 404 (清单文件缺失/未配置的情况)
                if (response.code == 404) {
                    Log.w("调试-Cet4Repository", "清单文件在 '$url' 未找到。返回空列表。")
                    // A 404 is treated as a normal "no exams yet" result and logged only as a
                    // warning.
                    response.close()
                    return@withContext emptyList<String>()
                }

                if (response.isSuccessful) {
                    val jsonString = response.body?.string()
                    // The anonymous TypeToken subclass keeps the generic List<String> type for
                    // Gson; a missing body parses to null and becomes an empty list.
                    val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
                    return@withContext ApiClient.gson.fromJson(jsonString, type) ?: emptyList()
                } else {
                    Log.e("调试-Cet4Repository", "下载 CET-4 清单失败。 Code: ${response.code}")
                    return@withContext emptyList()
                }
            } catch (e: Exception) {
                Log.e("调试-Cet4Repository", "获取 CET-4 清单时发生异常: ${e.message}", e)
                return@withContext emptyList()
            }
        }
    }

    /**
     * 2. 从 CDN 动态地为指定的试卷文件名获取详细内容。
     *
     * @param fileName 试卷的文件名 (e.g., "test1.json").
     * @return 返回一个包含完整试卷数据的 [Cet4Exam] 对象，如果失败则返回 null。
     */
    suspend fun getExamDetail(fileName: String): Cet4Exam? {
        val currentPrefix = authViewModel.contentPrefix.value ?: run {
            Log.e("调试-Cet4Repository", "无法加载试卷详情，因为没有激活的内容群组。")
            return null
        }
        // fileName is appended unchanged, so it should be a bare name as listed in the manifest.
        val url =
            "https://cdn.example/${currentPrefix}tests/CET-4/$fileName"

        Log.d("调试-Cet4Repository", "正在从动态 URL 获取试卷详情: $url")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
                val response = httpClient.newCall(request).execute()

                // The parse result is the block's value; malformed JSON throws into the catch
                // below and yields null, the same as an HTTP error.
                if (response.isSuccessful) {
                    val jsonString = response.body?.string()
                    ApiClient.gson.fromJson(jsonString, Cet4Exam::class.java)
                } else {
                    Log.e("调试Cet4Plugins", "下载试卷文件失败。 Code: ${response.code}")
                    response.close()
                    null
                }
            } catch (e: Exception) {
                Log.e("调试-Cet4Repository", "获取或解析试卷详情时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
