package com.evvotor.learnielts.data.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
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

    val gson: Gson = GsonBuilder().create()

    val authService: AuthService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(AuthService::class.java)
}
