/*
 * Loads map-practice data from the content host. fetch does a blocking OkHttp GET through
 * ApiClient.contentUrl, adding a bearer token only when one is given. The two suspend functions
 * run it on Dispatchers.IO and parse the result with Gson. Failures are logged and returned as an
 * empty list or null, never thrown.
 */
package com.evvotor.learnielts.data.repository

import android.util.Log
import com.evvotor.learnielts.data.model.HotspotShape
import com.evvotor.learnielts.data.model.HotspotShapeDeserializer
import com.evvotor.learnielts.data.model.MapHotspotData
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 地图练习的数据：地图清单与每张地图的热点 JSON，都在内容主机上。
 */
class MapRepository(private val authService: AuthService) {
    /**
     * A single client is reused for every request from this repository.
     */
    private val client = OkHttpClient()

    // 热点按 "type" 分为矩形、圆形、三角形
    private val hotspotGson = ApiClient.gson.newBuilder()
        .registerTypeAdapter(HotspotShape::class.java, HotspotShapeDeserializer())
        .create()

    /**
     * Blocking call that must run off the main thread, which both callers ensure. A non-2xx status
     * returns null, while network errors are thrown to the caller's try.
     */
    private fun fetch(url: String, token: String? = null): String? {
        // contentUrl leaves the URL unchanged unless the base-URL setting reroutes the host.
        val request = Request.Builder().url(ApiClient.contentUrl(url))
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .build()
        // use closes the response on both the failure and the success return.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.e("MapRepository", "下载失败 $url: ${response.code}")
                return null
            }
            // A missing body gives null, which callers treat like a failed download.
            return response.body?.string()
        }
    }

    // 地图清单；失败时为空列表
    suspend fun getMapManifest(token: String): List<MapManifestItem> = withContext(Dispatchers.IO) {
        // Catches both network exceptions from fetch and Gson parse errors.
        try {
            // A null from fetch, or a null parse result from an empty body, becomes an empty list
            // through the elvis operator.
            fetch("https://content.example/manifests/maps.json", token)?.let {
                // A TypeToken is needed because the List element type is erased at runtime.
                ApiClient.gson.fromJson<List<MapManifestItem>>(it, object : TypeToken<List<MapManifestItem>>() {}.type)
            } ?: emptyList()
        } catch (e: Exception) {
            Log.e("MapRepository", "获取地图清单失败", e)
            emptyList()
        }
    }

    // 一张地图的图片与热点；失败时为 null
    suspend fun getMapHotspotData(mapUrl: String): MapHotspotData? = withContext(Dispatchers.IO) {
        try {
            // No token is sent for this file; hotspotGson decodes each shape by its "type" field.
            fetch(mapUrl)?.let { hotspotGson.fromJson(it, MapHotspotData::class.java) }
        } catch (e: Exception) {
            Log.e("MapRepository", "获取地图热点失败: $mapUrl", e)
            null
        }
    }
}
