/*
 * Fetches exam content for the active content group over HTTP: first a manifest of exam file
 * names, then single exam files parsed into Cet4Exam. Both methods read the current content prefix
 * from AuthViewModel and build a URL under it. They pass that URL through ApiClient.contentUrl and
 * run the blocking OkHttp call on the IO dispatcher. Errors and missing content come back as an
 * empty list or null instead of being thrown.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.viewmodel.AuthViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class NpeeRepository(
    private val authService: AuthService,
    private val authViewModel: AuthViewModel
) {
    /**
     * One client is shared by both methods, so their calls reuse the same connection pool.
     */
    private val httpClient = OkHttpClient()

    suspend fun getTestManifest(token: String): List<String> {
        // The prefix is read before switching threads. Null means no content group is active, so
        // no request is made.
        val contentPrefix = authViewModel.contentPrefix.value
        if (contentPrefix == null) {
            Log.w("调试-NpeeRepository", "用户未激活任何内容群组，返回空列表。")
            return emptyList()
        }
        // The prefix is inserted with no separator, so a prefix of "g1/" yields
        // ".../g1/manifests/tests_npee_english_1.json".
        val dynamicContentUrl = "https://content.example/${contentPrefix}manifests/tests_npee_english_1.json"
        Log.d("调试-NpeeRepository", "正在从动态 URL 获取清单: $dynamicContentUrl")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(dynamicContentUrl)).build()
                httpClient.newCall(request).execute().use { response ->
                if (response.code == 404) {
                    Log.w("调试-NpeeRepository", "清单文件在 '$dynamicContentUrl' 未找到。返回空列表。")
                    emptyList()
                } else if (response.isSuccessful) {
                    val json = response.body?.string()
                    val listType = object : TypeToken<List<String>>() {}.type
                    // Gson returns null for a null or empty body, and the elvis operator turns
                    // that into an empty list.
                    ApiClient.gson.fromJson(json, listType) ?: emptyList()
                } else {
                    Log.e("调试-NpeeRepository", "下载考研清单失败。 Code: ${response.code}")
                    emptyList()
                }
                }
            } catch (e: Exception) {
                Log.e("调试-NpeeRepository", "获取考研清单时发生异常: ${e.message}", e)
                emptyList()
            }
        }
    }

    suspend fun getExamDetail(fileName: String): Cet4Exam? {
        val contentPrefix = authViewModel.contentPrefix.value
        if (contentPrefix == null) {
            Log.e("调试-NpeeRepository", "无法加载试卷详情，因为没有激活的内容群组。")
            return null
        }
        // fileName is appended as given after the fixed exam folder, so it must match a file under
        // that path.
        val dynamicContentUrl = "https://content.example/${contentPrefix}tests/考研英语一/${fileName}"
        Log.d("调试-NpeeRepository", "正在从动态 URL 获取试卷详情: $dynamicContentUrl")

        return withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl(dynamicContentUrl)).build()
                httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val json = response.body?.string()
                    // A parse error thrown here is caught below and yields null. An empty body
                    // also yields null.
                    ApiClient.gson.fromJson(json, Cet4Exam::class.java)
                } else {
                    Log.e("调试-NpeeRepository", "下载考研试卷文件失败。 Code: ${response.code}")
                    null
                }
                }
            } catch (e: Exception) {
                Log.e("调试-NpeeRepository", "获取或解析考研试卷详情时发生异常: ${e.message}", e)
                null
            }
        }
    }
}
