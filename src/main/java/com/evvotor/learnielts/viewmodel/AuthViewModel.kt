/*
 * Keeps the signed-in session and the learner's server data for the screens. The bearer token is
 * persisted in shared preferences. The profile, plans, daily sessions, progress and word lists are
 * each published as a read-only StateFlow over a mutable one, which the sibling extension files
 * may also write. Most calls read the current token and return early when none is stored, then run
 * their request in viewModelScope; withToken wraps the common fetch-and-assign case and only logs
 * failures. A login stores the token before fetchProfile, and the profile drives the derived
 * contentPrefix and isDeveloper flows. logout empties every flow and raises loggedOut until
 * resetLogoutFlag lowers it.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.DailyWords
import com.evvotor.learnielts.data.model.FamiliarWordRequest
import com.evvotor.learnielts.data.model.TestResultForSubmission
import com.evvotor.learnielts.data.model.WordStatusUpdateRequest
import com.evvotor.learnielts.data.model.GenerateUploadUrlRequest
import com.evvotor.learnielts.data.model.GenerateUploadUrlResponse
import com.evvotor.learnielts.data.model.PlanCreateRequest
import com.evvotor.learnielts.data.model.SubmitOssForRecognitionRequest
import com.evvotor.learnielts.data.model.TransientRecognitionResponse
import com.evvotor.learnielts.data.model.RegisterRequest
import com.evvotor.learnielts.data.model.ReviewProgressItem
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.data.remote.ActiveGroupRequest
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.NicknameUpdateRequest
import com.evvotor.learnielts.data.remote.RecognitionErrorReportRequest
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.ui.screen.uploadSuccess
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

// 开发者账号的用户 ID
private val DEVELOPER_USER_IDS = setOf(1)

/**
 * Private preferences file that holds the token, the pending order number and the set of plans
 * whose completion animation has played.
 */
private const val PREFS = "app_prefs"
private const val KEY_TOKEN = "auth_token"
// 等待支付结果的订单号（支付流程写入，回到个人中心时查询）
internal const val KEY_PENDING_ORDER = "pending_order_no"
// 已播放过完成动画的计划 serverId
private const val KEY_ANIMATION_PLAYED = "animation_played_plans"

/**
 * Owns the sign-in token (kept in app_prefs across restarts) and the user's profile.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context, not a screen's, so Toasts and FileHelper calls made when a
     * coroutine finishes do not depend on which screen started it.
     */
    val context: Context = application
    private val prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Seeded from preferences, so a token saved before a restart is live at once; null means
     * signed out and turns every token-checking method into a no-op.
     */
    private val _token = MutableStateFlow(prefs.getString(KEY_TOKEN, null))
    val token: StateFlow<String?> = _token

    /**
     * Replaced whole on each fetch or update; contentPrefix and isDeveloper are recomputed from
     * every new value, and a null profile gives null and false.
     */
    internal val _profile = MutableStateFlow<UserProfile?>(null)
    val profile: StateFlow<UserProfile?> = _profile

    // 登录/注册页的提示信息
    internal val _authMessage = MutableStateFlow<String?>(null)
    /**
     * Set to null by a successful login; holds validation, server or network text otherwise.
     */
    val authMessage: StateFlow<String?> = _authMessage

    // 激活群组的内容前缀：STANDARD -> "groups/{id}/"，SPECIAL -> ""，无 -> null
    val contentPrefix: StateFlow<String?> =
        _profile.asContentPrefixFlow().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // 开发者账号（DEVELOPER_USER_IDS）：首页显示听写调试入口
    val isDeveloper: StateFlow<Boolean> =
        _profile.map { it?.id in DEVELOPER_USER_IDS }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // 服务器上的学习计划，及按计划 serverId 存放的今日任务与进度（已学, 总数）
    internal val _plans = MutableStateFlow<List<PlanInfo>>(emptyList())
    val plans: StateFlow<List<PlanInfo>> = _plans
    /**
     * Keyed by plan server id; each fetch adds or replaces a single entry, and deletePlanOnServer
     * and logout remove entries.
     */
    internal val _dailySessions = MutableStateFlow<Map<Int, DailySessionResponse>>(emptyMap())
    val dailySessions: StateFlow<Map<Int, DailySessionResponse>> = _dailySessions
    /**
     * Value is (learned, total) per plan id; for example, a reply with learnedCount 12 and
     * totalCount 40 is stored as 12 to 40.
     */
    internal val _planProgress = MutableStateFlow<Map<Int, Pair<Int, Int>>>(emptyMap())
    val planProgress: StateFlow<Map<Int, Pair<Int, Int>>> = _planProgress

    // 遗忘单词及其激活任务（虚拟计划 serverId = -1）
    internal val _lapsedWords = MutableStateFlow<List<String>>(emptyList())
    val lapsedWords: StateFlow<List<String>> = _lapsedWords
    /**
     * Kept apart from _dailySessions even though it comes from the same endpoint, called with plan
     * id -1.
     */
    internal val _lapsedWordsSession = MutableStateFlow<DailySessionResponse?>(null)
    val lapsedWordsSession: StateFlow<DailySessionResponse?> = _lapsedWordsSession

    // 复习进度页：所选计划各单词的状态与下次复习时间
    internal val _reviewProgress = MutableStateFlow<List<ReviewProgressItem>>(emptyList())
    val reviewProgress: StateFlow<List<ReviewProgressItem>> = _reviewProgress

    // 当前开始学习/复习的计划与单词
    internal val _currentSession = MutableStateFlow<Pair<PlanInfo, List<String>>?>(null)
    val currentSession: StateFlow<Pair<PlanInfo, List<String>>?> = _currentSession

    // 个人中心的词本：熟词（建新计划时与已掌握的词一起排除）、毕业词（已掌握）与单词本
    internal val _familiarWords = MutableStateFlow<Set<String>>(emptySet())
    val familiarWords: StateFlow<Set<String>> = _familiarWords
    internal val _graduatedWords = MutableStateFlow<List<String>>(emptyList())
    val graduatedWords: StateFlow<List<String>> = _graduatedWords
    internal val _myWordcollection = MutableStateFlow<List<WordCollectionItem>>(emptyList())
    val myWordcollection: StateFlow<List<WordCollectionItem>> = _myWordcollection

    // 退出登录后为 true，个人中心据此离开并调用 resetLogoutFlag
    private val _loggedOut = MutableStateFlow(false)
    val loggedOut: StateFlow<Boolean> = _loggedOut

    /**
     * Restores the session after a restart: with a saved token, the profile is requested at once.
     */
    init {
        if (_token.value != null) fetchProfile()
    }

    fun login(username: String, password: String) {
        // Blank input never reaches the server; the username is trimmed before sending, the
        // password is not.
        if (username.isBlank() || password.isBlank()) {
            _authMessage.value = "用户名和密码不能为空"
            return
        }
        viewModelScope.launch {
            try {
                val response = ApiClient.authService.login(username.trim(), password)
                // The token is saved to preferences before the flows change, so it survives even
                // if the app stops right after.
                prefs.edit().putString(KEY_TOKEN, response.access_token).apply()
                _authMessage.value = null
                _loggedOut.value = false
                // _token must be set before fetchProfile, because withToken reads _token.value and
                // on a first login would otherwise return without asking for the profile.
                _token.value = response.access_token
                fetchProfile()
            } catch (e: HttpException) {
                _authMessage.value = if (e.code() == 401) "用户名或密码错误" else "登录失败 (${e.code()})"
            } catch (e: Exception) {
                _authMessage.value = "网络错误：${e.message}"
            }
        }
    }

    /**
     * Does not sign in or store a token; the outcome is only a message, with 400 read as a taken
     * username and any other failing code shown with its number.
     */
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

    // 带 token 的请求（Authorization 头交给 request）：未登录时不发；失败只记日志
    private fun withToken(failure: String, request: suspend (String) -> Unit) {
        // The token is read once, before launching, so the request keeps using it even if logout
        // clears the flow meanwhile.
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                // The lambda gets the full "Bearer <token>" header value, so callers pass it
                // straight to the service.
                request("Bearer $token")
            } catch (e: Exception) {
                Log.e("AuthViewModel", failure, e)
            }
        }
    }

    fun fetchProfile() = withToken("获取用户信息失败") { auth ->
        _profile.value = ApiClient.authService.getProfile(auth)
    }

    // 设为当前内容小组（PUT users/me/active-content-group），成功后重新获取资料，contentPrefix 随之更新
    fun setActiveContentGroup(groupId: Int) {
        // Nothing happens when signed out; otherwise any thrown error counts as failure, the same
        // as a non-2xx reply.
        val token = _token.value ?: return
        viewModelScope.launch {
            val ok = try {
                ApiClient.authService.setActiveContentGroup("Bearer $token", ActiveGroupRequest(groupId)).isSuccessful
            } catch (e: Exception) {
                Log.e("AuthViewModel", "设置当前内容小组失败: $groupId", e)
                false
            }
            // fetchProfile launches its own coroutine, so the Toast appears before the refreshed
            // profile (and the new contentPrefix) arrives.
            if (ok) fetchProfile()
            Toast.makeText(context, if (ok) "已设为当前内容小组" else "设置当前内容小组失败", Toast.LENGTH_SHORT).show()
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

    /**
     * Local plan files are overwritten from the server list before _plans is published, so screens
     * reacting to the new list find local files already matching.
     */
    fun loadPlans() = withToken("获取学习计划失败") { auth ->
        val serverPlans = ApiClient.authService.getPlans(auth)
        syncPlansCoroutine(serverPlans)
        _plans.value = serverPlans.map { PlanInfo(it.id, it.planName, it.category, it.filename, it.dailyCount) }
    }

    /**
     * Builds a new map rather than changing the old one, so the StateFlow sees a new value; for
     * example, {3: a} plus a session b for plan 5 gives {3: a, 5: b}, and fetching plan 3 again
     * replaces a.
     */
    fun fetchDailySessionForPlan(planId: Int) = withToken("获取今日任务失败: $planId") { auth ->
        val session = ApiClient.authService.getDailySession(auth, planId)
        _dailySessions.value = _dailySessions.value + (planId to session)
    }

    fun fetchPlanProgress(planId: Int) = withToken("获取计划进度失败: $planId") { auth ->
        val p = ApiClient.authService.getPlanProgress(auth, planId)
        _planProgress.value = _planProgress.value + (planId to (p.learnedCount to p.totalCount))
    }

    fun fetchLapsedWords() = withToken("获取遗忘单词失败") { auth ->
        _lapsedWords.value = ApiClient.authService.getLapsedWords(auth).words
    }

    // 遗忘单词的激活任务即虚拟计划 -1 的今日任务
    fun fetchLapsedWordsSession() = withToken("获取遗忘单词任务失败") { auth ->
        _lapsedWordsSession.value = ApiClient.authService.getDailySession(auth, -1)
    }

    // 计划的复习进度（GET learning/review-progress），先清空上一个计划的列表
    fun fetchReviewProgress(planId: Int) {
        val token = _token.value ?: return
        // Cleared before the request starts, so the previous plan's items are never shown for the
        // new plan; on failure the list stays empty.
        _reviewProgress.value = emptyList()
        viewModelScope.launch {
            try {
                _reviewProgress.value = ApiClient.authService.getReviewProgress("Bearer $token", planId).items
            } catch (e: Exception) {
                Log.e("AuthViewModel", "获取复习进度失败: $planId", e)
            }
        }
    }

    // 计划完成动画只播一次：播过的计划记在本机，并告知服务器（POST plans/{id}/animation-played）
    fun isAnimationPlayed(planId: Int): Boolean =
        prefs.getStringSet(KEY_ANIMATION_PLAYED, emptySet())!!.contains(planId.toString())

    /**
     * The local record is written first and even when signed out. A new set is built with +
     * because the set returned by getStringSet must not be modified. The server report is
     * best-effort and only logged on failure.
     */
    fun markAnimationAsPlayed(planId: Int) {
        val played = prefs.getStringSet(KEY_ANIMATION_PLAYED, emptySet())!! + planId.toString()
        prefs.edit().putStringSet(KEY_ANIMATION_PLAYED, played).apply()
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                ApiClient.authService.markAnimationAsPlayed("Bearer $token", planId)
            } catch (e: Exception) {
                Log.e("AuthViewModel", "上报完成动画失败: $planId", e)
            }
        }
    }

    fun startSession(plan: PlanInfo, words: List<String>) {
        _currentSession.value = plan to words
        // Also saves the words as today's list under the plan name, the same file
        // markWordAsFamiliar later edits.
        FileHelper.saveTodaysList(context, plan.planName, words)
    }

    // 长按标为熟词：POST learning/familiar-words，成功后从该计划今天的词表中移除
    fun markWordAsFamiliar(word: String, planName: String?) = withToken("标记熟词失败: $word") { auth ->
        if (ApiClient.authService.addFamiliarWord(auth, FamiliarWordRequest(word)).isSuccessful) {
            // The local list is edited only when the server accepted the word and a plan name was
            // given; a null planName updates the server alone.
            planName?.let { markWordAsFamiliarCoroutine(it, word) }
        }
    }

    // 单词测验交卷：每词一条 POST learning/word-status，答对记为该测验的 id（如 low_selection），答错记为 lapsed
    fun submitTestResults(results: List<TestResultForSubmission>, quizId: String) {
        val token = _token.value ?: return
        viewModelScope.launch {
            // Requests go one at a time. A failing word is logged and the loop goes on, so with
            // three results where the second fails, the first and third are still recorded.
            results.forEach { r ->
                try {
                    // For example, a correct answer in quiz "low_selection" is sent as status
                    // low_selection, and any wrong answer as lapsed.
                    ApiClient.authService.updateWordStatus("Bearer $token", WordStatusUpdateRequest(r.word, if (r.isCorrect) quizId else "lapsed"))
                } catch (e: Exception) {
                    Log.e("AuthViewModel", "提交测验结果失败: ${r.word}", e)
                }
            }
        }
    }

    // 录音上传地址（POST learning/generate-upload-url）
    suspend fun generateUploadUrl(fileName: String): GenerateUploadUrlResponse? {
        // Returns null both when signed out and when the request fails, so callers cannot tell the
        // two apart.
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
        // Returns null when signed out or on any error; errors are only logged.
        val token = _token.value ?: return null
        return try {
            ApiClient.authService.recognizeSpeechTransient("Bearer $token", SubmitOssForRecognitionRequest(objectKey, word, planId))
        } catch (e: Exception) {
            Log.e("AuthViewModel", "语音识别失败: $word", e)
            null
        }
    }

    // 识别纠错上报（POST learning/report-recognition-error）：单词与本词识别失败的各次结果
    fun reportRecognitionError(word: String, failedAttempts: List<String>) = withToken("识别纠错上报失败: $word") { auth ->
        ApiClient.authService.reportRecognitionError(auth, RecognitionErrorReportRequest(word, failedAttempts))
    }

    // 听写调试：上传录音并提交识别（POST learning/submit-oss-for-recognition），成功时为识别文本
    suspend fun submitRecording(file: File, word: String): Result<String?> {
        // Failures carry an IllegalStateException whose message tells the step: not signed in, no
        // upload grant, or upload failed.
        val token = _token.value ?: return Result.failure(IllegalStateException("未登录"))
        return try {
            val upload = generateUploadUrl(file.name) ?: return Result.failure(IllegalStateException("获取上传授权失败"))
            // uploadSuccess runs on Dispatchers.IO, and a false result ends the call as a failure.
            if (!withContext(Dispatchers.IO) { uploadSuccess(file, upload) }) return Result.failure(IllegalStateException("上传失败"))
            // Uses plan id 0 here, whereas recognizeSpeechTransient takes the caller's plan id.
            val response = ApiClient.authService.submitOssForRecognition("Bearer $token", SubmitOssForRecognitionRequest(upload.object_key, word, 0))
            // Success may carry null when the server returned no recognized text.
            Result.success(response.recognized_text)
        } catch (e: Exception) {
            Log.e("AuthViewModel", "提交识别失败: $word", e)
            Result.failure(e)
        } finally {
            // The early returns above happen inside try, so the recording is deleted after upload,
            // failure or exception alike; only the not-signed-in return skips this.
            file.delete()
        }
    }

    // 上传计划今日新词（POST plans/{id}/daily_words），返回是否成功
    suspend fun uploadDailyWords(planId: Int, words: List<String>): Boolean {
        val token = _token.value ?: return false
        return try {
            // The date is today's ISO year-month-day string in the device's time zone, so it
            // follows the phone's clock, not the server's.
            ApiClient.authService.addDailyWords("Bearer $token", planId, DailyWords(LocalDate.now().toString(), words)).isSuccessful
        } catch (e: Exception) {
            Log.e("AuthViewModel", "上传今日新词失败: $planId", e)
            false
        }
    }

    fun fetchFamiliarWords() = withToken("获取熟词失败") { auth ->
        _familiarWords.value = ApiClient.authService.getFamiliarWords(auth).words.toSet()
    }

    // 毕业词即服务器上已掌握的单词
    fun fetchGraduatedWords() = withToken("获取毕业词失败") { auth ->
        _graduatedWords.value = ApiClient.authService.getMasteredWords(auth).words
    }

    fun fetchMyWordcollection() = withToken("获取单词本失败") { auth ->
        _myWordcollection.value = ApiClient.authService.getWordCollection(auth).items
    }

    // 从单词本删除；服务器删除成功后才移出列表
    fun removeWordFromMyWordcollection(word: String) {
        // The server is asked first, and the list changes only on success.
        val token = _token.value ?: return
        viewModelScope.launch {
            val ok = try {
                ApiClient.authService.removeWordFromCollection("Bearer $token", word).isSuccessful
            } catch (e: Exception) {
                Log.e("AuthViewModel", "从单词本删除失败: $word", e)
                false
            }
            // filterNot removes every entry with that word, duplicates included.
            if (ok) _myWordcollection.value = _myWordcollection.value.filterNot { it.word == word }
            else Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun updateUserNickname(nickname: String) {
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                // The server's reply becomes the new profile, so no separate fetch is needed.
                _profile.value = ApiClient.authService.updateUserNickname("Bearer $token", NicknameUpdateRequest(nickname.trim()))
            } catch (e: Exception) {
                Log.e("AuthViewModel", "修改昵称失败", e)
                Toast.makeText(context, "修改昵称失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 上传原图及裁剪区域，服务器裁剪后返回新的用户资料
    fun uploadAvatar(context: Context, originalUri: Uri?, cropRect: Rect?) {
        val token = _token.value ?: return
        // A null image or crop area does nothing and shows no message.
        if (originalUri == null || cropRect == null) return
        viewModelScope.launch {
            try {
                // A null stream makes !! throw; that is caught below and shown as a failed upload.
                val bytes = context.contentResolver.openInputStream(originalUri)!!.use { it.readBytes() }
                // Each crop value goes as a text/plain part; for example, Rect(10, 20, 110, 220)
                // sends left 10, top 20, width 100, height 200.
                fun part(v: Int) = v.toString().toRequestBody("text/plain".toMediaTypeOrNull())
                val avatar = MultipartBody.Part.createFormData(
                    "avatar", "avatar.jpg", bytes.toRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                _profile.value = ApiClient.authService.uploadAvatar(
                    "Bearer $token", part(cropRect.left), part(cropRect.top), part(cropRect.width()), part(cropRect.height()), avatar
                )
            } catch (e: Exception) {
                Log.e("AuthViewModel", "上传头像失败", e)
                Toast.makeText(context, "上传头像失败", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // 查询待支付订单；支付成功才刷新资料（会员状态以服务器为准）
    fun checkPendingOrder() {
        val token = _token.value ?: return
        // Runs only when a payment flow left an order number in preferences.
        val orderNo = prefs.getString(KEY_PENDING_ORDER, null) ?: return
        viewModelScope.launch {
            try {
                val result = ApiClient.authService.queryWechatOrder("Bearer $token", orderNo)
                // Only "SUCCESS" clears the stored order. Any other status leaves it, so the next
                // call queries it again.
                if (result.status == "SUCCESS") {
                    prefs.edit().remove(KEY_PENDING_ORDER).apply()
                    fetchProfile()
                    Toast.makeText(context, "支付成功，会员已开通", Toast.LENGTH_SHORT).show()
                } else {
                    Log.i("AuthViewModel", "订单 $orderNo 未支付: ${result.status}")
                }
            } catch (e: HttpException) {
                // 订单不存在：不再查询
                if (e.code() == 404) prefs.edit().remove(KEY_PENDING_ORDER).apply()
            } catch (e: Exception) {
                // Network and other non-HTTP errors keep the order for a later check; HTTP errors
                // other than 404 also keep it, with nothing logged.
                Log.e("AuthViewModel", "查询订单失败: $orderNo", e)
            }
        }
    }

    // 清除本地令牌与用户数据，回到登录页
    fun logout() {
        // Removes the token and pending order only; the played-animation set stays in preferences.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_PENDING_ORDER).apply()
        _profile.value = null
        _plans.value = emptyList()
        _dailySessions.value = emptyMap()
        _planProgress.value = emptyMap()
        _lapsedWords.value = emptyList()
        _lapsedWordsSession.value = null
        _reviewProgress.value = emptyList()
        _currentSession.value = null
        _familiarWords.value = emptySet()
        _graduatedWords.value = emptyList()
        _myWordcollection.value = emptyList()
        // loggedOut turns true before the token goes null; resetLogoutFlag is the only way to
        // lower it again.
        _loggedOut.value = true
        _token.value = null
    }

    fun resetLogoutFlag() {
        _loggedOut.value = false
    }

    // 新建学习计划（POST plans），再在本地登记并生成、上传今日新词，最后刷新计划列表
    fun createNewPlan(planName: String, category: String, filename: String, dailyCount: Int) {
        // Nothing is sent when signed out.
        val token = _token.value ?: return
        viewModelScope.launch {
            try {
                val response = ApiClient.authService.createPlan("Bearer $token", PlanCreateRequest(planName, category, filename, dailyCount))
                // The server id from the reply is used for the local plan, so local files and the
                // server stay keyed the same.
                createNewPlanCoroutine(PlanInfo(response.id, planName, category, filename, dailyCount), planName, response)
                // Each of these launches its own coroutine and reads the token again.
                fetchDailySessionForPlan(response.id)
                fetchPlanProgress(response.id)
                Toast.makeText(context, "计划已创建", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Log.e("AuthViewModel", "创建计划失败", e)
                Toast.makeText(context, "创建计划失败", Toast.LENGTH_SHORT).show()
            }
            // Outside the try, so the plan list is refreshed after a failure too.
            loadPlans()
        }
    }

    // 删除服务器上的计划（DELETE plans/{id}），成功后删除本地计划并刷新列表
    fun deletePlanOnServer(planInfo: PlanInfo) {
        val token = _token.value ?: return
        // A plan with no serverId has no server copy, so nothing is sent.
        val planId = planInfo.serverId ?: return
        viewModelScope.launch {
            val ok = try {
                ApiClient.authService.deletePlan("Bearer $token", planId).isSuccessful
            } catch (e: Exception) {
                Log.e("AuthViewModel", "删除计划失败: $planId", e)
                false
            }
            if (ok) {
                deletePlanOnServerCoroutine(planInfo)
                // The cached session and progress for that id are dropped so they are not shown
                // for a removed plan.
                _dailySessions.value = _dailySessions.value - planId
                _planProgress.value = _planProgress.value - planId
                loadPlans()
            }
            Toast.makeText(context, if (ok) "计划已删除" else "删除计划失败", Toast.LENGTH_SHORT).show()
        }
    }

    // 已掌握（毕业）的单词（GET learning/mastered-words），失败时为空
    suspend fun fetchMasteredWords(): List<String> {
        // An empty list stands for both signed out and failure.
        val token = _token.value ?: return emptyList()
        return try {
            ApiClient.authService.getMasteredWords("Bearer $token").words
        } catch (e: Exception) {
            Log.e("AuthViewModel", "获取已掌握单词失败", e)
            emptyList()
        }
    }

    // 实时识别的短期 DashScope 令牌（POST auth/token-for-dashscope-realtime），失败时为 null
    suspend fun fetchTokenForDashScopeRealtime(): String? {
        // Null when signed out or on any error; the error is only logged.
        val token = _token.value ?: return null
        return try {
            ApiClient.authService.getTokenForDashScopeRealtime("Bearer $token").token
        } catch (e: Exception) {
            Log.e("AuthViewModel", "获取 DashScope 令牌失败", e)
            null
        }
    }
}
