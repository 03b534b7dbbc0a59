/*
 * Runs a follow-read screen: it downloads a text track of sentences when created, tracks which
 * sentence is current, and feeds speech recognition results into per-sentence word matching. The
 * init block creates the recognizer and starts collecting its events before the track loads, so
 * results can arrive before any sentence text exists. A caller must obtain a token through
 * startRealtimeRecognition before audio sent with sendAudioData can be recognized. Page changes
 * and each new start clear the shared per-sentence state: matched tokens, the last result and the
 * accumulated text.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.data.model.SentenceData
import com.evvotor.learnielts.data.model.TextTrack
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.utils.RealTimeRecognizer
import com.evvotor.learnielts.utils.RecitationMatcher
import com.evvotor.learnielts.utils.RecognitionResultData
import com.evvotor.learnielts.utils.WordToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import okhttp3.OkHttpClient
import okhttp3.Request

class FollowReadViewModel(
    application: Application,
    private val authViewModel: AuthViewModel,
    private val listenItem: ListenItem
) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "调试-跟读"
    }

    // --- StateFlow ---
    private val _textTrack = MutableStateFlow<TextTrack?>(null)
    val textTrack = _textTrack.asStateFlow()
    private val _totalSentences = MutableStateFlow(0)
    val totalSentences = _totalSentences.asStateFlow()
    private val _currentSentenceIndex = MutableStateFlow(0)
    val currentSentenceIndex = _currentSentenceIndex.asStateFlow()
    private val _recognitionResult = MutableStateFlow<RecognitionResultData?>(null)
    val recognitionResult = _recognitionResult.asStateFlow()
    private val _matchedTokens = MutableStateFlow<Set<WordToken>>(emptySet())
    val matchedTokens = _matchedTokens.asStateFlow()
    /**
     * Holds the final recognized text for the current sentence only; it is never exposed and is
     * reset on each start and page change.
     */
    private val _accumulatedTextForSentence = MutableStateFlow("")

    // --- 组件 ---
    private var realTimeRecognizer: RealTimeRecognizer? = null
    private var recognizerJob: Job? = null

    init {
        realTimeRecognizer = RealTimeRecognizer(viewModelScope)
        listenToRecognizerEvents()
        loadTextTrack()
    }

    private fun listenToRecognizerEvents() {
        recognizerJob?.cancel()
        recognizerJob = viewModelScope.launch {
            // Intermediate results only update recognitionResult; each final result is appended
            // with a trailing space and the whole accumulation is rematched, so finals "the cat"
            // then "sat" match against "the cat sat ".
            realTimeRecognizer?.recognitionEvents?.collectLatest { result ->
                _recognitionResult.value = result
                if (!result.isIntermediate) {
                    _accumulatedTextForSentence.value += result.recognizedText + " "
                    val originalText = currentSentence?.text ?: ""
                    // While the track is unloaded or the index is past the last sentence, the text
                    // is blank and matchedTokens keeps its old value.
                    if (originalText.isNotBlank()) {
                        _matchedTokens.value = RecitationMatcher.match(originalText, _accumulatedTextForSentence.value)
                    }
                }
            }
        }
    }

    /**
     * Returns false without clearing any state when no token is available, and also false when
     * there is no recognizer.
     */
    suspend fun startRealtimeRecognition(): Boolean {
        // 1. 通过 AuthViewModel 获取 token
        val token = authViewModel.fetchTokenForDashScopeRealtime()

        if (token == null) {
            Log.e(TAG, "启动识别失败：无法获取有效的 DashScope 认证令牌。")
            return false
        }
        
        // 2. 清理状态并启动
        _matchedTokens.value = emptySet()
        _recognitionResult.value = null
        _accumulatedTextForSentence.value = ""
        return realTimeRecognizer?.start(token) ?: false
    }

    fun sendAudioData(data: ByteArray) {
        realTimeRecognizer?.sendAudio(data)
    }

    fun stopRealtimeRecognition() {
        realTimeRecognizer?.stop()
    }

    private fun loadTextTrack() {
        viewModelScope.launch {
            // A non-success status or any exception gives a null track, which makes totalSentences
            // 0 and currentSentence null.
            _textTrack.value = withContext(Dispatchers.IO) {
                try {
                    val request = Request.Builder().url(ApiClient.contentUrl(listenItem.textTrackUrl)).build()
                    val response = OkHttpClient().newCall(request).execute()
                    response.use {
                        if (response.isSuccessful) {
                            ApiClient.gson.fromJson(response.body?.string(), TextTrack::class.java)
                        } else { null }
                    }
                } catch (e: Exception) { null }
            }
            // Counts only the first transcript, the same one currentSentence reads from.
            _totalSentences.value = _textTrack.value?.transcripts?.firstOrNull()?.sentences?.size ?: 0
        }
    }

    /**
     * Recomputed on every read, so it reflects the latest track and index; it is null for an index
     * outside the sentence list.
     */
    val currentSentence: SentenceData?
        get() = _textTrack.value?.transcripts?.firstOrNull()?.sentences?.getOrNull(currentSentenceIndex.value)

    fun onPageChanged(pageIndex: Int) {
        // The page index is used as the sentence index with no range check.
        _currentSentenceIndex.value = pageIndex
        _matchedTokens.value = emptySet()
        _recognitionResult.value = null
        _accumulatedTextForSentence.value = ""
    }

    /**
     * Only stops the recognizer; the collecting job stays active, so a later start still delivers
     * events.
     */
    fun cleanup() {
        Log.d(TAG, "Cleanup: 正在停止识别...")
        stopRealtimeRecognition()
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "ViewModel onCleared. 正在释放 Recognizer。")
        // Stops the recognizer, then cancels the collector.
        realTimeRecognizer?.stop()
        recognizerJob?.cancel()
    }
}
