package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.DailyWords
import com.evvotor.learnielts.data.model.FamiliarWordRequest
import com.evvotor.learnielts.data.model.GenerateUploadUrlRequest
import com.evvotor.learnielts.data.model.GenerateUploadUrlResponse
import com.evvotor.learnielts.data.model.SubmitOssForRecognitionRequest
import com.evvotor.learnielts.data.model.TransientRecognitionResponse
import com.evvotor.learnielts.data.model.RegisterRequest
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import java.time.LocalDate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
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

    // 激活群组的内容前缀：STANDARD -> "groups/{id}/"，SPECIAL -> ""，无 -> null
    val contentPrefix: StateFlow<String?> =
        _profile.asContentPrefixFlow().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // 服务器上的学习计划，及按计划 serverId 存放的今日任务与进度（已学, 总数）
    internal val _plans = MutableStateFlow<List<PlanInfo>>(emptyList())
    val plans: StateFlow<List<PlanInfo>> = _plans
    internal val _dailySessions = MutableStateFlow<Map<Int, DailySessionResponse>>(emptyMap())
    val dailySessions: StateFlow<Map<Int, DailySessionResponse>> = _dailySessions
    internal val _planProgress = MutableStateFlow<Map<Int, Pair<Int, Int>>>(emptyMap())
    val planProgress: StateFlow<Map<Int, Pair<Int, Int>>> = _planProgress

    // 遗忘单词及其激活任务（虚拟计划 serverId = -1）
    internal val _lapsedWords = MutableStateFlow<List<String>>(emptyList())
    val lapsedWords: StateFlow<List<String>> = _lapsedWords
    internal val _lapsedWordsSession = MutableStateFlow<DailySessionResponse?>(null)
    val lapsedWordsSession: StateFlow<DailySessionResponse?> = _lapsedWordsSession

    // 当前开始学习/复习的计划与单词
    internal val _currentSession = MutableStateFlow<Pair<PlanInfo, List<String>>?>(null)
    val currentSession: StateFlow<Pair<PlanInfo, List<String>>?> = _currentSession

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

    fun loadPlans() {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                _plans.value = ApiClient.authService.getPlans("Bearer $token")
                    .map { PlanInfo(it.id, it.planName, it.category, it.filename, it.dailyCount) }
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取学习计划失败", e)
            }
        }
    }

    fun fetchDailySessionForPlan(planId: Int) {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                val session = ApiClient.authService.getDailySession("Bearer $token", planId)
                _dailySessions.value = _dailySessions.value + (planId to session)
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取今日任务失败: $planId", e)
            }
        }
    }

    fun fetchPlanProgress(planId: Int) {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                val p = ApiClient.authService.getPlanProgress("Bearer $token", planId)
                _planProgress.value = _planProgress.value + (planId to (p.learnedCount to p.totalCount))
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取计划进度失败: $planId", e)
            }
        }
    }

    fun fetchLapsedWords() {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                _lapsedWords.value = ApiClient.authService.getLapsedWords("Bearer $token").words
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取遗忘单词失败", e)
            }
        }
    }

    // 遗忘单词的激活任务即虚拟计划 -1 的今日任务
    fun fetchLapsedWordsSession() {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                _lapsedWordsSession.value = ApiClient.authService.getDailySession("Bearer $token", -1)
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取遗忘单词任务失败", e)
            }
        }
    }

    fun startSession(plan: PlanInfo, words: List<String>) {
        _currentSession.value = plan to words
        FileHelper.saveTodaysList(context, plan.planName, words)
    }

    // 长按标为熟词：POST learning/familiar-words，成功后从该计划今天的词表中移除
    fun markWordAsFamiliar(word: String, planName: String?) {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                if (ApiClient.authService.addFamiliarWord("Bearer $token", FamiliarWordRequest(word)).isSuccessful) {
                    planName?.let { markWordAsFamiliarCoroutine(it, word) }
                }
            } catch (e: Exception) {
                Log.e("AuthViewModel", "标记熟词失败: $word", e)
            }
        }
    }

    // 录音上传地址（POST learning/generate-upload-url）
    suspend fun generateUploadUrl(fileName: String): GenerateUploadUrlResponse? {
        val token = _token.value ?: return null
        return try {
            ApiClient.authService.generateUploadUrl("Bearer $token", GenerateUploadUrlRequest(fileName))
        } catch (e: Exception) {
            Log.e("AuthViewModel", "获取上传地址失败", e)
            null
        }
    }

    // 识别已上传的录音（POST learning/recognize-speech-transient）
    suspend fun recognizeSpeechTransient(objectKey: String, word: String, planId: Int): TransientRecognitionResponse? {
        val token = _token.value ?: return null
        return try {
            ApiClient.authService.recognizeSpeechTransient("Bearer $token", SubmitOssForRecognitionRequest(objectKey, word, planId))
        } catch (e: Exception) {
            Log.e("AuthViewModel", "语音识别失败: $word", e)
            null
        }
    }

    // 上传计划今日新词（POST plans/{id}/daily_words），返回是否成功
    suspend fun uploadDailyWords(planId: Int, words: List<String>): Boolean {
        val token = _token.value ?: return false
        return try {
            ApiClient.authService.addDailyWords("Bearer $token", planId, DailyWords(LocalDate.now().toString(), words)).isSuccessful
        } catch (e: Exception) {
            Log.e("AuthViewModel", "上传今日新词失败: $planId", e)
            false
        }
    }
}
