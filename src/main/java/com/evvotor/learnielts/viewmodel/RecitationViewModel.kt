/*
 * Backs a recitation screen by exposing the material list, the selected recitation, loading and
 * error state, the user's word progress and live speech recognition output as read-only
 * StateFlows. On creation it starts a RealTimeRecognizer, copies its result and error events into
 * flows, and watches the auth token so the list is reloaded on login and cleared on logout.
 * Selecting a snippet downloads its JSON from the CDN on the IO dispatcher, tokenizes every
 * sentence, publishes the result on the main thread and then caches each sentence's audio.
 * Playback reuses the same cache, named by the MD5 of the audio URL, and downloads on a miss.
 * Recognition runs in order: startRealtimeRecognition, repeated sendAudioData calls, then
 * stopRealtimeRecognition.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.RecitationDetail
import com.evvotor.learnielts.data.model.RecitationSentence
import com.evvotor.learnielts.data.model.RecitationSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.RecitationRepository
import com.evvotor.learnielts.utils.AudioPlayer
import com.evvotor.learnielts.utils.RealTimeRecognizer
import com.evvotor.learnielts.utils.RecitationMatcher
import com.evvotor.learnielts.utils.RecognitionResultData
import com.evvotor.learnielts.utils.VoiceCacheManager
import com.evvotor.learnielts.utils.WordToken
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * authViewModel supplies the login token that gates list loading, the DashScope token used to
 * start recognition, and the repository's authentication.
 */
class RecitationViewModel(application: Application, private val authViewModel: AuthViewModel) : AndroidViewModel(application) {

    private val recitationRepository: RecitationRepository = RecitationRepository(ApiClient.authService, authViewModel)

    private val _recitationList = MutableStateFlow<List<RecitationSnippet>>(emptyList())
    val recitationList: StateFlow<List<RecitationSnippet>> = _recitationList.asStateFlow()

    private val _currentRecitation = MutableStateFlow<RecitationDetail?>(null)
    val currentRecitation: StateFlow<RecitationDetail?> = _currentRecitation.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Keys are Int indexes mapped to the WordTokens already matched; callers replace the whole
     * map, and it is emptied whenever a new detail is requested.
     */
    private val _recitationProgress = MutableStateFlow<Map<Int, Set<WordToken>>>(emptyMap())
    val recitationProgress: StateFlow<Map<Int, Set<WordToken>>> = _recitationProgress.asStateFlow()

    private val _recognitionResult = MutableStateFlow<RecognitionResultData?>(null)
    val recognitionResult: StateFlow<RecognitionResultData?> = _recognitionResult.asStateFlow()

    /**
     * Set both by the recognizer's error events and by a failed start; it stays set until
     * clearRecognitionError is called.
     */
    private val _recognitionError = MutableStateFlow<String?>(null)
    val recognitionError: StateFlow<String?> = _recognitionError.asStateFlow()

    /**
     * Assigned once in init, so the safe calls below only skip work before that point.
     */
    private var realTimeRecognizer: RealTimeRecognizer? = null
    private var recognizerJob: Job? = null

    init {
        realTimeRecognizer = RealTimeRecognizer(viewModelScope)
        listenToRecognizerEvents()

        // Reload the list whenever the user logs in; clear it on logout
        viewModelScope.launch {
            // Each emitted token drives the list: a non-null token triggers a fresh fetch, and
            // null empties both the list and the open recitation.
            authViewModel.token.collect { token ->
                if (token != null) {
                    fetchRecitationList()
                } else {
                    _recitationList.value = emptyList()
                    _currentRecitation.value = null
                }
            }
        }
    }

    private fun listenToRecognizerEvents() {
        // Only the result collector is kept in recognizerJob, so a repeat call cancels it before
        // relaunching; the error collector is not tracked and runs until viewModelScope ends.
        recognizerJob?.cancel()
        recognizerJob = viewModelScope.launch {
            // collectLatest keeps only the newest event, so _recognitionResult always holds the
            // most recent partial or final result.
            realTimeRecognizer?.recognitionEvents?.collectLatest { result ->
                _recognitionResult.value = result
            }
        }
        viewModelScope.launch {
            realTimeRecognizer?.errorEvents?.collectLatest { error ->
                _recognitionError.value = error
            }
        }
    }

    /**
     * Fetches a DashScope token first because the recognizer cannot start without it; returns
     * false when no token is available or the recognizer is absent, otherwise the recognizer's own
     * start result.
     */
    suspend fun startRealtimeRecognition(): Boolean {
        val token = authViewModel.fetchTokenForDashScopeRealtime()
        if (token == null) {
            Log.e("调试-RecitationViewModel", "启动识别失败：无法获取有效的 DashScope 认证令牌。")
            _recognitionError.value = "启动识别失败：无法获取有效的 DashScope 认证令牌。"
            return false
        }
        return realTimeRecognizer?.start(token) ?: false
    }

    fun sendAudioData(data: ByteArray) {
        realTimeRecognizer?.sendAudio(data)
    }

    fun stopRealtimeRecognition() {
        realTimeRecognizer?.stop()
    }

    /**
     * viewModelScope is cancelled by the framework after this, but the recognizer is stopped
     * explicitly so its session is ended rather than left open.
     */
    override fun onCleared() {
        super.onCleared()
        Log.d("调试-RecitationViewModel", "ViewModel 清理，释放 RealTimeRecognizer")
        realTimeRecognizer?.stop()
        recognizerJob?.cancel()
    }

    fun updateRecitationProgress(progressMap: Map<Int, Set<WordToken>>) {
        _recitationProgress.value = progressMap
    }

    fun resetRecitationProgress() {
        _recitationProgress.value = emptyMap()
    }

    /**
     * Replaces the list with the requested page instead of appending to it, so page 2 shows only
     * items 11 to 20 with the default limit.
     */
    fun fetchRecitationList(page: Int = 1, limit: Int = 10) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            try {
                val currentToken = authViewModel.token.value
                if (currentToken == null) {
                    _errorMessage.value = "用户未登录，无法获取背诵列表"
                    _isLoading.value = false
                    // The finally block still runs on this early return, so loading is cleared
                    // twice, which is harmless.
                    return@launch
                }
                val content = recitationRepository.getRecitationList(currentToken, page, limit)
                _recitationList.value = content
                Log.d("调试", "Fetched ${content.size} recitations from manifest.")
            } catch (e: Exception) {
                _errorMessage.value = "加载背诵列表失败: ${e.message}"
                Log.e("调试", "Error fetching recitation list", e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Clears the previous recitation and progress before loading so the screen never shows old
     * sentences with new progress or the reverse.
     */
    fun fetchRecitationDetail(recitationSnippet: RecitationSnippet) {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            _currentRecitation.value = null
            Log.d("调试-CDN", "[RecitationDetail] 开始获取背诵详情 for ID: ${recitationSnippet.id}")

            resetRecitationProgress()

            // oss_path is the CDN object key; without it no URL can be built, so the method stops
            // with a user-facing error.
            val objectKey = recitationSnippet.oss_path
            if (objectKey == null) {
                _errorMessage.value = "无法加载背诵材料，路径信息缺失"
                _isLoading.value = false
                Log.e("调试-CDN", "[RecitationDetail] ❌ Error: objectKey is null.")
                return@launch
            }

            // The final request URL is whatever ApiClient.contentUrl returns for this CDN address.
            val cdnUrl = "https://cdn.example/$objectKey"
            Log.d("调试-CDN", "[RecitationDetail] 📡 Preparing to fetch from CDN URL: $cdnUrl")

            // OkHttp execute() blocks, so the request, parsing and tokenizing all run on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                try {
                    val client = OkHttpClient()
                    val request = Request.Builder()
                        .url(ApiClient.contentUrl(cdnUrl))
                        .build()
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        val jsonString = response.body?.string()
                        if (jsonString != null) {
                            // Gson maps the JSON into RecitationDetail; a malformed body throws
                            // and lands in the catch below.
                            val detail = ApiClient.gson.fromJson(jsonString, RecitationDetail::class.java)
                            Log.d("调试-性能", "✅ JSON解析成功，开始在后台线程预处理分词...")
                            // Tokenize every sentence off the main thread
                            val processedContent = detail.content.map { sentence ->
                                sentence.copy(
                                    originalTokens = RecitationMatcher.match(sentence.sentence, sentence.sentence).toList()
                                )
                            }
                            Log.d("调试-性能", "✅ 所有句子的分词预处理完成。")

                            // StateFlow assignment is thread-safe, but switching to Main keeps
                            // UI-facing updates on one thread.
                            withContext(Dispatchers.Main) {
                                _currentRecitation.value = detail.copy(content = processedContent)
                            }
                            Log.d("调试-CDN", "[RecitationDetail] ✅ CDN fetch and preprocessing successful.")
                            // Receives the unprocessed detail; only originalTokens differ, so
                            // every audioUrl is the same as in the published copy.
                            precacheRecitationAudio(detail)
                        } else {
                            withContext(Dispatchers.Main) { _errorMessage.value = "CDN响应为空" }
                            Log.e("调试-CDN", "[RecitationDetail] ❌ Error: CDN response body is null.")
                        }
                    } else {
                        withContext(Dispatchers.Main) { _errorMessage.value = "加载背诵内容失败: ${response.code}" }
                        Log.e("调试-CDN", "[RecitationDetail] ❌ Error: CDN request failed with code: ${response.code}")
                        // On success the body is consumed by string(), which closes it; this
                        // branch never reads the body, so it closes the response itself.
                        response.close()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { _errorMessage.value = "加载背诵详情失败: ${e.message}" }
                    Log.e("调试-CDN", "[RecitationDetail] ❌ Exception during CDN fetch: ${e.message}", e)
                } finally {
                    // Runs after success, an HTTP error or an exception, so the loading indicator
                    // always stops.
                    withContext(Dispatchers.Main) {
                        _isLoading.value = false
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and reports only through logs; failures leave sentences uncached, and
     * playSentenceAudio downloads them later on demand.
     */
    fun precacheRecitationAudio(recitationDetail: RecitationDetail) {
        viewModelScope.launch(Dispatchers.IO) {
            Log.d("调试-CDN", "[ReciteAudio] 🎬 Starting audio precache for recitation '${recitationDetail.title}'")
            val cacheDir = VoiceCacheManager.getVoiceCacheDir(getApplication())
            if (!cacheDir.exists()) cacheDir.mkdirs()
            // One client is shared across every sentence download in this run.
            val client = OkHttpClient()

            // Sentences without an audioUrl are skipped, and a failure on one sentence is logged
            // without stopping the loop.
            recitationDetail.content.forEachIndexed { index, sentence ->
                val audioUrl = sentence.audioUrl ?: return@forEachIndexed

                // Cached files are named after the MD5 of the original audio URL
                val fileName = "${md5(audioUrl)}.mp3"
                val localFile = File(cacheDir, fileName)
                // Any existing file counts as cached here, including a zero-length one; only
                // playback treats an empty file as a miss.
                if (localFile.exists()) return@forEachIndexed

                val objectKey = extractObjectKeyFromUrl(audioUrl)
                if (objectKey == null) {
                    Log.e("调试-CDN", "[ReciteAudio] ❌ Failed to extract object key from URL: $audioUrl")
                    return@forEachIndexed
                }

                val cdnUrl = "https://cdn.example/$objectKey"
                Log.d("调试-CDN", "[ReciteAudio] 📡 Pre-caching audio from CDN: $cdnUrl")

                try {
                    val request = Request.Builder().url(ApiClient.contentUrl(cdnUrl)).build()
                    val response = client.newCall(request).execute()

                    if (response.isSuccessful) {
                        // Written to a temporary file and renamed once complete, so a failed or
                        // concurrent download never leaves a partial file at the cache path.
                        val tmp = File.createTempFile(fileName, ".part", cacheDir)
                        // createTempFile gives each download a unique name, so parallel downloads
                        // of the same sentence never write to one file.
                        try {
                            response.body?.byteStream()?.use { input ->
                                FileOutputStream(tmp).use { output ->
                                    input.copyTo(output)
                                }
                            }
                            // The rename happens only after the stream is fully copied; if copying
                            // throws, the cache path is never created.
                            tmp.renameTo(localFile)
                        } finally {
                            // After a successful rename the temporary path no longer exists, so
                            // this only removes a leftover when copying or renaming failed.
                            tmp.delete()
                        }
                        Log.d("调试-CDN", "[ReciteAudio] ✅ Precache success for sentence ${index + 1}")
                    } else {
                        Log.e("调试-CDN", "[ReciteAudio] ❌ Precache download failed for sentence ${index + 1}, Response: ${response.code}")
                        response.close()
                    }
                } catch (e: Exception) {
                    Log.e("调试-CDN", "[ReciteAudio] ❌ Precache exception for sentence ${index + 1}", e)
                }
            }
            Log.d("调试-CDN", "[ReciteAudio] 🎉 Precache finished for recitation '${recitationDetail.title}'")
        }
    }

    /**
     * Plays from the cache when possible, otherwise downloads into the cache first, so a second
     * tap on the same sentence plays locally.
     */
    fun playSentenceAudio(sentence: RecitationSentence) {
        val audioUrl = sentence.audioUrl
        if (audioUrl.isNullOrBlank()) {
            Log.w("调试-RecitationAudio", "该句子没有提供音频URL。")
            return
        }
        // Read before launching so the coroutine holds the Application instead of calling back
        // into the ViewModel.
        val app = getApplication<Application>()
        viewModelScope.launch {
            val objectKey = extractObjectKeyFromUrl(audioUrl)
            if (objectKey == null) {
                Log.e("调试-RecitationAudio", "无法从URL中提取objectKey: $audioUrl")
                return@launch
            }
            val cdnUrl = "https://cdn.example/$objectKey"
            Log.d("RecitationAudioLog", "准备播放/下载的CDN链接: $cdnUrl")

            val cacheDir = VoiceCacheManager.getVoiceCacheDir(app)
            // Uses the same MD5 naming as precaching, so files cached there are found here.
            val fileName = "${md5(audioUrl)}.mp3"
            val localFile = File(cacheDir, fileName)

            // A zero-length file counts as a miss here, so an empty file left by a download whose
            // body was null is fetched again rather than played.
            if (localFile.exists() && localFile.length() > 0) {
                Log.d("调试-RecitationAudio", "✅ 命中缓存，直接播放: ${localFile.name}")
                AudioPlayer.play(app, localFile)
            } else {
                Log.d("调试-RecitationAudio", "📡 未命中缓存，开始从CDN下载: $cdnUrl")
                // The download runs on IO, and the following play call switches back to Main.
                withContext(Dispatchers.IO) {
                    try {
                        val client = OkHttpClient()
                        val request = Request.Builder().url(ApiClient.contentUrl(cdnUrl)).build()
                        val response = client.newCall(request).execute()

                        if (response.isSuccessful) {
                            // Same temp-file-then-rename pattern as precaching, so playback never
                            // reads a file that is only partly written.
                            val tmp = File.createTempFile(fileName, ".part", cacheDir)
                            try {
                                response.body?.byteStream()?.use { input ->
                                    FileOutputStream(tmp).use { output ->
                                        input.copyTo(output)
                                    }
                                }
                                tmp.renameTo(localFile)
                            } finally {
                                tmp.delete()
                            }
                            Log.d("调试-RecitationAudio", "✅ 下载成功并缓存至: ${localFile.absolutePath}")
                            withContext(Dispatchers.Main) {
                                AudioPlayer.play(app, localFile)
                            }
                        } else {
                            Log.e("调试-RecitationAudio", "❌ 下载失败，服务器响应码: ${response.code}")
                            // Nothing is played when the download fails; the sentence stays
                            // uncached until the next attempt.
                            response.close()
                        }
                    } catch (e: Exception) {
                        Log.e("调试-RecitationAudio", "❌ 下载音频时发生异常", e)
                    }
                }
            }
        }
    }

    fun extractObjectKeyFromUrl(url: String): String? {
        return try {
            val urlObj = java.net.URL(url)
            // Drop the leading '/' of the path to get the object key
            if (urlObj.path.isNotEmpty()) {
                urlObj.path.substring(1)
            } else null
        } catch (e: Exception) {
            Log.e("调试-CDN", "Failed to parse URL and extract object key from: $url", e)
            null
        }
    }

    /**
     * Produces 32 lowercase hex characters from the UTF-8 bytes; %02x turns negative bytes into
     * their unsigned value, so every byte becomes exactly two characters.
     */
    private fun md5(input: String): String {
        val md = java.security.MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Called after the UI has shown the message, so the same error is not shown again.
     */
    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * Recognition errors are kept separate from load errors, so clearing one leaves the other in
     * place.
     */
    fun clearRecognitionError() {
        _recognitionError.value = null
    }
}
