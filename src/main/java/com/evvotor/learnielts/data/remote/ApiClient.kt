package com.evvotor.learnielts.data.remote

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit/Gson singleton. The backend's base URL is a setting: the system property
 * "learnielts.api_base_url" (the stand-in in stubs/ on this machine), else the app's host.
 */
object ApiClient {
    const val DEFAULT_BASE_URL = "https://api.app.example/"

    val baseUrl: String = System.getProperty("learnielts.api_base_url") ?: DEFAULT_BASE_URL

    val gson: Gson = GsonBuilder().create()

    val authService: AuthService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(AuthService::class.java)
}
