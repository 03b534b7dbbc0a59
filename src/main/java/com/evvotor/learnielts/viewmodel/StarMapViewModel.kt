/*
 * Holds the state of a star-map screen as read-only StateFlows: the list of maps, the chosen map's
 * word-coordinate JSON, per-word statuses, background-music URLs and several readiness flags.
 * Loading a map, directly or through a plan, first clears the previous map's data and flags. It
 * then downloads the coordinate file and requests the statuses in parallel, and publishes each
 * result with its own ready flag. The WebView ready and error flags change only through their
 * setters, apart from the reset during loading. Authenticated requests read the current token from
 * authViewModel and are skipped when it is null.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.WordStarMapItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.utils.PlanInfo
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class StarMapViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val _starMapList = MutableStateFlow<List<WordStarMapItem>>(emptyList())
    val starMapList: StateFlow<List<WordStarMapItem>> = _starMapList.asStateFlow()

    private val _wordCoordinatesJson = MutableStateFlow<String?>(null)
    val wordCoordinatesJson: StateFlow<String?> = _wordCoordinatesJson.asStateFlow()

    /**
     * Keys and values are plain strings exactly as returned by getWordStatusForMap for the current
     * map.
     */
    private val _wordStatuses = MutableStateFlow<Map<String, String>>(emptyMap())
    val wordStatuses: StateFlow<Map<String, String>> = _wordStatuses.asStateFlow()

    /**
     * Shared by fetchStarMapList and loadStarMapData, so when both run at once, whichever finishes
     * first clears it.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _bgmUrls = MutableStateFlow<List<String>>(emptyList())
    val bgmUrls: StateFlow<List<String>> = _bgmUrls.asStateFlow()

    /**
     * Becomes true only when the coordinate download returns a non-null body, and is reset at the
     * start of every map load.
     */
    private val _isCoordsJsonReady = MutableStateFlow(false)
    val isCoordsJsonReady: StateFlow<Boolean> = _isCoordsJsonReady.asStateFlow()

    /**
     * Becomes true only when the status map is non-empty, so a map whose words have no statuses,
     * or a load without a token, leaves it false.
     */
    private val _isStatusesReady = MutableStateFlow(false)
    val isStatusesReady: StateFlow<Boolean> = _isStatusesReady.asStateFlow()

    private val _isWebViewReady = MutableStateFlow(false)
    val isWebViewReady: StateFlow<Boolean> = _isWebViewReady.asStateFlow()

    private val _isWebViewError = MutableStateFlow(false)
    val isWebViewError: StateFlow<Boolean> = _isWebViewError.asStateFlow()

    /**
     * A single client is reused for the music manifest and every coordinate download.
     */
    private val httpClient = OkHttpClient()

    fun setWebViewReady(isReady: Boolean) {
        _isWebViewReady.value = isReady
    }

    fun setWebViewError(isError: Boolean) {
        _isWebViewError.value = isError
    }

    fun fetchStarMapBgm() {
        // Dispatchers.IO is used because execute() blocks the calling thread until the response
        // arrives.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val request = Request.Builder().url(ApiClient.contentUrl("https://content.example/manifests/starmap_bgm.json")).build()
                // This response is closed by a use block, like the coordinates download.
                httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A success with no body leaves the current URL list as it is.
                    response.body?.string()?.let { jsonArrayString ->
                        val gson = Gson()
                        val type = object : TypeToken<List<String>>() {}.type
                        // Parsing is expected to yield a JSON array of strings; malformed JSON
                        // throws and is logged by the catch below, leaving the list unchanged.
                        _bgmUrls.value = gson.fromJson(jsonArrayString, type)
                    }
                } else {
                    Log.e("调试-StarMapViewModel", "Failed to fetch BGM URLs from CDN. Code: ${response.code}")
                }
                }
            } catch (e: Exception) {
                Log.e("调试-StarMapViewModel", "Exception fetching BGM URLs: ${e.message}")
            }
        }
    }

    fun fetchStarMapList() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // With no token nothing is requested, but isLoading still goes true and back to
                // false.
                authViewModel.token.value?.let { token ->
                    val authToken = "Bearer $token"
                    val maps = ApiClient.authService.getWordStarMapsList(authToken)
                    _starMapList.value = maps
                }
            } catch (e: Exception) {
                // Failures leave the current list unchanged
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadStarMapData(mapItem: WordStarMapItem) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing everything before any download prevents the view from combining the
            // previous map's coordinates or statuses with the new map. The WebView flag is cleared
            // too, so the page has to report readiness again.
            _wordCoordinatesJson.value = null
            _wordStatuses.value = emptyMap()
            _isWebViewReady.value = false
            _isCoordsJsonReady.value = false
            _isStatusesReady.value = false

            try {
                // Inside coroutineScope, a failure in either async cancels the other, and the
                // exception reaches the catch below. Both flows then keep the cleared values from
                // the reset.
                coroutineScope {
                    // 使用 coroutineScope 并行下载
                    val coordsDeferred = async(Dispatchers.IO) {
                        val url = mapItem.mapUrl
                        // The filename is only logged and is not used for the request.
                        val filename = url.substringAfterLast('/')

                        Log.d("调试-星图json下载", "准备下载星图坐标文件...")
                        Log.d("调试-星图json下载", " -> 请求网址: $url")
                        Log.d("调试-星图json下载", " -> 文件名: $filename")

                        val request = Request.Builder().url(ApiClient.contentUrl(url)).build()

                        // 使用 use 块确保 response 自动关闭，防止泄漏
                        httpClient.newCall(request).execute().use { response ->
                            if (response.isSuccessful) {
                                Log.d("调试-星图json下载", "✅ 下载成功 (状态码: ${response.code})")
                                response.body?.string() // 返回 JSON
                            } else {
                                // 失败时只记录错误
                                Log.e("调试-星图json下载", "❌ 下载失败 (状态码: ${response.code})")
                                null // 返回 null
                            }
                        }
                    } // async 块在这里结束

                    // This async has no dispatcher of its own, so it runs on the viewModelScope
                    // context rather than on IO.
                    val statusDeferred = async {
                        authViewModel.token.value?.let { token ->
                            ApiClient.authService.getWordStatusForMap("Bearer $token", mapItem.mapName)
                        } ?: emptyMap()
                    } // async 块在这里结束

                    // 在 coroutineScope 内部等待结果
                    _wordCoordinatesJson.value = coordsDeferred.await()
                    // The coordinates are awaited first, so the status flag is set only after the
                    // download finishes, even if the statuses arrived earlier.
                    _isCoordsJsonReady.value = _wordCoordinatesJson.value != null

                    _wordStatuses.value = statusDeferred.await()
                    _isStatusesReady.value = _wordStatuses.value.isNotEmpty()
                }

            } catch (e: Exception) {
                Log.e("调试-星图json下载", "❌ 下载或处理过程中发生异常", e)
                // finally 块将确保 _isLoading.value = false

            } finally {
                // 确保在所有情况下都解除遮罩
                _isLoading.value = false
            }
        }
    }

    fun loadStarMapDataForPlan(planInfo: PlanInfo) {
        viewModelScope.launch {
            _isLoading.value = true
            _wordCoordinatesJson.value = null
            _wordStatuses.value = emptyMap()
            _isWebViewReady.value = false
            _isCoordsJsonReady.value = false
            _isStatusesReady.value = false

            val destination = planInfo.selectedPlan
            // 使用安全编码
            val safeDestination = URLEncoder.encode(destination, "UTF-8").replace("+", "%20")
            val mapUrl = "https://content.example/wordstarsmap/${safeDestination}.json"

            // The plan's selectedPlan serves both as the map name sent with the status request and
            // as the file name in the URL.
            val mapItem = WordStarMapItem(mapName = destination, mapUrl = mapUrl)
            Log.d("调试-StarMapViewModel", "Loading data for plan: ${planInfo.planName} from URL: $mapUrl")

            // 调用现有的方法来加载数据
            loadStarMapData(mapItem)
        }
    }
}
