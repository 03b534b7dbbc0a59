package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.RegisterRequest
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.WordCollectionItem
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

// 开发者账号的用户 ID
private val DEVELOPER_USER_IDS = setOf(1)

private const val PREFS = "app_prefs"
private const val KEY_TOKEN = "auth_token"

/**
 * Owns the sign-in token (kept in app_prefs across restarts) and the user's profile.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    val context: Context = application
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token

    internal val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile

    // 登录/注册页的提示信息
    internal val _authMessage = MutableStateFlow<String?>(null)
    val authMessage: StateFlow<String?> = _authMessage

    init {
        if (_token.value != null) fetchProfile()
    }

    fun login(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _authMessage.value = "用户名和密码不能为空"
            return
        }
        viewModelScope.launch {
            try {
                val response = ApiClient.authService.login(username.trim(), password)
                prefs.edit().putString(KEY_TOKEN, response.access_token).apply()
                _authMessage.value = null
                _token.value = response.access_token
                fetchProfile()
            } catch (e: HttpException) {
                _authMessage.value = if (e.code() == 401) "用户名或密码错误" else "登录失败 (${e.code()})"
            } catch (e: Exception) {
                _authMessage.value = "网络错误：${e.message}"
            }
        }
    }

    fun register(username: String, password: String) {
        if (username.isBlank() || password.isBlank()) {
            _authMessage.value = "用户名和密码不能为空"
            return
        }
        viewModelScope.launch {
            _authMessage.value = try {
                val response = ApiClient.authService.register(RegisterRequest(username.trim(), password))
                if (response.isSuccessful) "注册成功，请登录"
                else if (response.code() == 400) "用户名已存在"
                else "注册失败 (${response.code()})"
            } catch (e: Exception) {
                "网络错误：${e.message}"
            }
        }
    }

    fun fetchProfile() {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                _profile.value = ApiClient.authService.getProfile("Bearer $token")
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取用户信息失败", e)
            }
        }
    }

    // 释义弹窗的“添加到单词本”：保存到服务器上当前用户的单词本
    fun addWordToMyWordcollection(word: String, definition: String) {
        val token = _token.value ?: return
        viewModelScope.launch {
            val ok = try {
                ApiClient.authService.addWordToCollection("Bearer $token", WordCollectionItem(word, definition)).isSuccessful
            } catch (e: Exception) {
                Log.e("AuthViewModel", "添加到单词本失败", e)
                false
            }
            Toast.makeText(context, if (ok) "已添加到单词本" else "添加到单词本失败", Toast.LENGTH_SHORT).show()
        }
    }
}
