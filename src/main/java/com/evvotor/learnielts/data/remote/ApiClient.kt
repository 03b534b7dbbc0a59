package com.evvotor.learnielts.data.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.time.LocalDate
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit/Gson singleton. The backend's base URL is one setting: the system property
 * "learnielts.api_base_url" (the stand-in in stubs/ on this machine), else the app's host. With the
 * setting, the content hosts the code names (https://content.example/... etc.) are read from
 * {base}content/{host}/... instead.
 */
object ApiClient {
    const val DEFAULT_BASE_URL = "https://api.app.example/"

    private val setting: String? = System.getProperty("learnielts.api_base_url")

    val baseUrl: String = setting ?: DEFAULT_BASE_URL

    // 内容主机地址（manifest、CDN、媒体）：有设置时指向同一服务
    fun contentUrl(url: String): String =
        if (setting == null) url else setting + "content/" + url.substringAfter("://")

    // 文章 OSS：有设置时指向同一服务（路径式访问 {base}{bucket}/{key}）
    const val OSS_BUCKET = "learnielts-content"
    val ossEndpoint: String = setting?.trimEnd('/') ?: "https://oss-cn-hangzhou.aliyuncs.com"
    val ossPathStyle: Boolean = setting != null

    // LocalDate（如 ListenItem.publish_date）按 ISO 文本 "2024-05-01" 读写
    val gson: Gson = GsonBuilder().registerTypeAdapter(LocalDate::class.java, object : TypeAdapter<LocalDate>() {
        override fun write(out: JsonWriter, value: LocalDate?) { out.value(value?.toString()) }
        override fun read(reader: JsonReader): LocalDate? =
            if (reader.peek() == JsonToken.NULL) null.also { reader.nextNull() } else LocalDate.parse(reader.nextString())
    }.nullSafe()).create()

    val authService: AuthService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(AuthService::class.java)

    // DashScope 实时识别的 websocket（SDK 的 baseWebsocketApiUrl）：有设置时指向同一服务
    init {
        if (setting != null) com.alibaba.dashscope.utils.Constants.baseWebsocketApiUrl = setting.replaceFirst("http", "ws") + "api-ws/v1/inference/"
    }
}
