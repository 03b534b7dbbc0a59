/*
 * Fetches CET-6 exam content over HTTP. The exam list comes from a JSON manifest under the active
 * content prefix, and each exam is fetched from the same prefix by file name and parsed with the
 * Cet4Exam model. Both methods stop early with an empty result when authViewModel has no prefix,
 * and they perform the blocking OkHttp call on Dispatchers.IO. Errors are logged and turned into
 * an empty list or null.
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
 * CET-6 数据仓库。
 *
 * 动态从服务器清单获取可用的试卷列表，并按文件名获取试卷详情。
 */
class Cet6Repository(
    private val authService: AuthService,
    private val authViewModel: AuthViewModel
) {
    /**
     * This client is shared by both methods for the lifetime of the repository.
     */
    private val httpClient = OkHttpClient()
    private val cdnBaseUrl = "https://cdn.example/tests/CET-6/"

    /**
     * 1. 从服务器动态获取所有可用的 CET-6 试卷文件名。
     * 清单地址由当前激活的内容群组前缀决定。
     *
     * @param token 用户授权令牌。
     * @return 一个包含所有可用 JSON 文件名的字符串列表。
     */
    suspend fun getTestManifest(token: String): List<String> {
        // A null prefix means no content group is active; the method returns an empty list without
        // touching the network.
        val currentPrefix = authViewModel.contentPrefix.value ?: run {
            Log.w("调试-Cet6Repository", "用户未激活任何内容群组，返回空列表。")
            return emptyList()
        }
        val url =
            "https://cdn.example/${currentPrefix}manifests/tests_cet6.json"
        Log.d("调试-Cet6Repository", "正在从动态 URL 获取清单: $url")

        // The synchronous execute() call must not run on the caller's dispatcher, hence the switch
        // to IO.
        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
                val response = httpClient.newCall(request).execute()

                // 专门处理 404 (清单文件缺失)
                if (response.code == 404) {
                    // The body is closed before returning because a 404 response is not read.
                    response.close()
                    Log.w("调试-Cet6Repository", "清单文件在 '$url' 未找到。返回空列表。")
                    return@withContext emptyList<String>()
                }

                if (response.isSuccessful) {
                    val jsonString = response.body?.string()
                    // Gson needs the full List<String> type captured by TypeToken; a null parse
                    // result falls back to an empty list.
                    val type = object : com.google.gson.reflect.TypeToken<List<String>>() {}.type
                    return@withContext ApiClient.gson.fromJson(jsonString, type) ?: emptyList()
                } else {
                    Log.e("调试-Cet6Repository", "下载 CET-6 清单失败。 Code: ${response.code}")
                    return@withContext emptyList()
                }
            } catch (e: Exception) {
                Log.e("调试-Cet6Repository", "获取 CET-6 清单时发生异常: ${e.message}", e)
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
            Log.e("调试-Cet6Repository", "无法加载试卷详情，因为没有激活的内容群组。")
            return null
        }
        // This URL follows the same prefix rule as the manifest URL, with fileName added under
        // tests/CET-6/.
        val url = "https://cdn.example/${currentPrefix}tests/CET-6/$fileName"
        Log.d("调试-Cet6Repository", "正在从动态 URL 获取试卷详情: $url")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
                val response = httpClient.newCall(request).execute()

                if (response.isSuccessful) {
                    val jsonString = response.body?.string()
                    // The JSON is parsed into Cet4Exam; a parse failure is caught below and
                    // returns null.
                    ApiClient.gson.fromJson(jsonString, Cet4Exam::class.java)
                } else {
                    Log.e("调试-Cet6Plugins", "下载试卷文件失败。 Code: ${response.code}")
                    response.close()
                    null
                }
            } catch (e: Exception) {
                Log.e("调试-Cet6Repository", "获取或解析试卷详情时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
