/*
 * Drives one ExoPlayer for a listening screen and exposes its state to the UI through StateFlows:
 * it loads the item list, picks an audio or video URL, and plays either a cached local copy or the
 * remote URL while a background download fills the cache. Once the subtitle JSON is loaded, the
 * highlighted sentence index follows playback in two ways: player messages fire at each sentence
 * boundary, and a coroutine polls the position every 300 ms. Sentence-segment playback and test
 * mode both suppress this syncing through the isSegmentPlayback flag and _isTestMode, which the
 * player listener checks. Every message sent is recorded in scheduledMessages so that it can be
 * cancelled before a new schedule is made.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.data.model.ListenTest
import com.evvotor.learnielts.data.model.SentenceData
import com.evvotor.learnielts.data.model.TextTrack
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.ListenRepository
import com.evvotor.learnielts.utils.VideoCacheManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * ListenViewModel（听力功能）
 * 实现了 PlayerMessage.Target 接口，用于字幕的精确同步。
 */
@UnstableApi
class ListenViewModel(
    application: Application,
    private val authViewModel: AuthViewModel,
) : AndroidViewModel(application), PlayerMessage.Target {

    /**
     * The repository is given authViewModel, but fetchListenList still reads the token itself and
     * passes it in.
     */
    private val repository = ListenRepository(ApiClient.authService, authViewModel)
    internal val httpClient = OkHttpClient()

    /**
     * Only the looper of this handler is used, so that message callbacks run on the main thread,
     * where the StateFlows and the player are touched.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // --- StateFlows ---
    private val _listenList = MutableStateFlow<List<ListenItem>>(emptyList())
    val listenList: StateFlow<List<ListenItem>> = _listenList.asStateFlow()

    private val _textTrack = MutableStateFlow<TextTrack?>(null)
    val textTrack: StateFlow<TextTrack?> = _textTrack.asStateFlow()

    /**
     * A value of -1 means no sentence is highlighted; any other value is an index into the
     * sentences of the first transcript.
     */
    private val _activeSubtitleIndex = MutableStateFlow(-1)
    val activeSubtitleIndex: StateFlow<Int> = _activeSubtitleIndex.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * This is the 300 ms polling coroutine started by resynchronizeSubtitles; it is cancelled
     * whenever playback stops or leaves normal mode.
     */
    private var syncJob: Job? = null
    private val scheduledMessages = mutableListOf<PlayerMessage>()
    private var player: ExoPlayer? = null
    private var playerListener: Player.Listener? = null
    /**
     * This flag is true from playSegment until its pause message fires, and while it is true the
     * listener does no subtitle resync.
     */
    private var isSegmentPlayback = false

    /**
     * Holds either the absolute path of the cached file or the remote content URL, and is null
     * after clearDetailState.
     */
    private val _videoUriToPlay = MutableStateFlow<String?>(null)
    val videoUriToPlay: StateFlow<String?> = _videoUriToPlay.asStateFlow()

    private val _isVideoDownloading = MutableStateFlow(false)
    val isVideoDownloading: StateFlow<Boolean> = _isVideoDownloading.asStateFlow()

    // 提升 Player 为公共属性，以便 Composable 可以访问
    val exoPlayer: ExoPlayer

    /**
     * The listener is attached once, here; the player lives as long as the ViewModel and is
     * released in onCleared.
     */
    init {
        exoPlayer = ExoPlayer.Builder(getApplication()).build()
        exoPlayer.addListener(createPlayerListener())
    }

    /**
     * 播放指定的单个句子片段。
     * @param sentence 需要播放的句子对象。
     */
    fun playSegment(sentence: SentenceData) {
        // 在播放前，清空所有旧的计划消息
        cancelScheduledMessages()

        // 设置标志位，指示这是一个分段播放
        isSegmentPlayback = true

        // 执行播放操作
        exoPlayer.seekTo(sentence.beginTime)
        // isSegmentPlayback is set before the seek, so the seek's discontinuity callback skips the
        // resync, and the play() callback cancels polling instead of restarting it.
        exoPlayer.play()

        // 创建一个在片段结束时执行暂停的消息
        val message = exoPlayer.createMessage(this)
            .setLooper(mainHandler.looper)
            .setPosition(sentence.endTime)
            .setPayload(null) // 这个消息不需要负载
            .setType(MSG_TYPE_PAUSE_AT_END) // 使用特定类型
            .send()

        // 将此暂停消息也添加到管理列表，便于统一取消
        scheduledMessages.add(message)
    }

    /**
     * 暂停播放。
     */
    fun pausePlayback() {
        if (exoPlayer.isPlaying) {
            exoPlayer.pause()
        }
    }

    /**
     * PlayerMessage.Target 接口的实现。
     * ExoPlayer 的消息线程会在此方法中回调，成为我们精确同步的核心。
     */
    override fun handleMessage(messageType: Int, payload: Any?) {
        // Callbacks arrive on the main looper. The END branch clears the index only if it still
        // shows that same sentence, so an END for sentence n cannot wipe out a highlight already
        // moved to sentence n+1.
        when (messageType) {
            MSG_TYPE_START_HIGHLIGHT -> {
                if (payload is Int) {
                    if (_activeSubtitleIndex.value != payload) {
                        _activeSubtitleIndex.value = payload
                    }
                }
            }

            MSG_TYPE_END_HIGHLIGHT -> {
                if (payload is Int) {
                    if (_activeSubtitleIndex.value == payload) {
                        _activeSubtitleIndex.value = -1
                    }
                }
            }

            // pausePlayback makes onIsPlayingChanged(false) fire, which cancels the polling job.
            MSG_TYPE_PAUSE_AT_END -> {
                // 当一个分段播放的片段结束时，执行此逻辑
                pausePlayback()
                // 重置标志位，为下一次完整的播放或分段播放做准备
                isSegmentPlayback = false
            }

        }
    }

    /**
     * 准备播放媒体的统一入口
     * 封装了缓存检查逻辑
     */
    fun prepareMedia(item: ListenItem) {
        // Runs on viewModelScope; a null category counts as audio because the equals check is
        // null-safe.
        viewModelScope.launch {
            // 1. 确定 URL
            val isVideo = item.category?.equals("video", ignoreCase = true) == true
            val remoteUrl = if (isVideo) item.videoUrl else item.audioUrl

            // With a blank URL only the error is set, and videoUriToPlay keeps its previous value.
            if (remoteUrl.isNullOrBlank()) {
                _errorMessage.value = "媒体地址为空"
                return@launch
            }

            // 2. 确定文件后缀
            // URL 中没有后缀时，视频默认用 .mp4，音频默认用 .aac
            val extension = if (isVideo) {
                // Only the last path segment is inspected; with no dot there the default is used.
                remoteUrl.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "mp4")
            } else {
                remoteUrl.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "aac")
            }

            // 3. 获取本地缓存路径
            val cacheDir = VideoCacheManager.getVideoCacheDir(getApplication<Application>())
            // Naming the file by the MD5 of the remote URL makes the same URL always map to the
            // same cache file.
            val fileName = "${md5(remoteUrl)}.$extension"
            val localFile = File(cacheDir, fileName)

            // 4. 检查缓存
            val sourceToPlay: String
            val shouldDownload: Boolean

            // A zero-length file counts as not cached, so the remote URL is streamed and the
            // download runs again.
            if (localFile.exists() && localFile.length() > 0) {
                sourceToPlay = localFile.absolutePath
                shouldDownload = false
                _isVideoDownloading.value = false
            } else {
                sourceToPlay = ApiClient.contentUrl(remoteUrl)
                shouldDownload = true
            }

            // 5. 更新状态，让 UI 加载源
            _videoUriToPlay.value = sourceToPlay

            // 6. 后台下载 (如果需要)
            if (shouldDownload) {
                // The download runs in its own coroutine so that this one ends right after
                // publishing the source; playback of the remote URL does not wait for it.
                viewModelScope.launch {
                    downloadMediaInBackground(remoteUrl, localFile)
                }
            }
        }
    }

    private suspend fun downloadMediaInBackground(url: String, targetFile: File) {
        withContext(Dispatchers.IO) {
            try {
                // The download flag is set on Main, the same dispatcher that prepareMedia and
                // clearDetailState use for it.
                withContext(Dispatchers.Main) { _isVideoDownloading.value = true }
                // 这里可以简单用 OkHttp 下载，也可以用更专业的 DownloadManager
                // 为了轻量闭环，直接用流下载
                val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
                // execute() blocks, which is why this runs on Dispatchers.IO; use closes the
                // response on every path.
                OkHttpClient().newCall(request).execute().use { response -> // 临时新建一个 Client
                if (response.isSuccessful) {
                    // The body is streamed to a temporary file that is renamed only after the full
                    // download, so a failure leaves no partial file under the cache name.
                    val partFile = File(targetFile.path + ".part")
                    // A response that is not successful writes nothing, and the cache stays empty
                    // for the next prepareMedia call.
                    response.body?.byteStream()?.use { input ->
                        FileOutputStream(partFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    partFile.renameTo(targetFile)
                }
                }
            } catch (e: Exception) {
                // Failures are only logged: errorMessage is not set, and playback goes on from the
                // remote source.
                Log.e("ListenViewModel", "Download failed", e)
            } finally {
                // The finally block clears the flag after success, an HTTP failure or an exception
                // alike.
                withContext(Dispatchers.Main) { _isVideoDownloading.value = false }
            }
        }
    }

    // 简单的 MD5 工具
    private fun md5(input: String): String {
        // Each digest byte is formatted as two lowercase hex digits, for example byte -1 becomes
        // "ff", which gives a 32-character name.
        val md = java.security.MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun createPlayerListener(): Player.Listener {
        return object : Player.Listener {
            /**
             * Any change other than starting normal playback cancels the polling job; the
             * scheduled messages are left in place.
             */
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // 当播放或暂停状态改变时，进行同步
                // 【关键】只有在非分段播放时，才进行常规同步
                if (isPlaying && !isSegmentPlayback && !_isTestMode.value) resynchronizeSubtitles()
                else syncJob?.cancel()
            }

            // 播放器就绪且正在播放时进行同步
            override fun onPlaybackStateChanged(playbackState: Int) {
                // When this runs together with onIsPlayingChanged, the second resync gives the
                // same result, because each resync cancels before it reschedules.
                if (playbackState == Player.STATE_READY && exoPlayer.isPlaying
                    && !isSegmentPlayback // <-- 【关键】在分段播放期间，禁用它
                    && !_isTestMode.value
                ) {
                    resynchronizeSubtitles()
                }
            }

            // 拖动（seek）后重新同步
            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Only seeks count here; playSegment and enterTestMode set their flags before
                // seeking, so their own seeks are skipped.
                if (reason == Player.DISCONTINUITY_REASON_SEEK
                    && !isSegmentPlayback
                    && !_isTestMode.value
                ) {
                    resynchronizeSubtitles()
                }
            }
        }
    }

    /**
     * 核心同步方法：重新校准消息计划和 UI
     */
    private fun resynchronizeSubtitles() {
        isSegmentPlayback = false

        // If the player is not playing, nothing is rescheduled and any old messages stay active.
        if (!exoPlayer.isPlaying) return

        // 1. 【时空校准】取消所有旧的API计划，创建新的
        cancelScheduledMessages()
        scheduleSubtitleMessages()

        // 2. 【UI校准】立即执行一次初步校准
        val sentences = _textTrack.value?.transcripts?.firstOrNull()?.sentences
        // Messages fire only when a boundary is crossed, so the current index is computed right
        // away. Intervals are half-open: with sentences [0,2000) and [2500,4000), position 2200
        // gives -1 and position 3000 gives 1.
        val initialIndex =
            sentences?.indexOfFirst { exoPlayer.currentPosition >= it.beginTime && exoPlayer.currentPosition < it.endTime }
                ?: -1
        if (_activeSubtitleIndex.value != initialIndex) {
            _activeSubtitleIndex.value = initialIndex
        }

        // 3. 【引擎重启】取消旧的UI协程，启动新的
        syncJob?.cancel()
        // The loop runs on viewModelScope's main dispatcher until it is cancelled. It re-reads
        // textTrack each round, so a track loaded later is picked up here even though no messages
        // exist for it.
        syncJob = viewModelScope.launch {
            while (true) {
                val currentTime = exoPlayer.currentPosition
                val currentSentences = _textTrack.value?.transcripts?.firstOrNull()?.sentences
                val newIndex =
                    currentSentences?.indexOfFirst { currentTime >= it.beginTime && currentTime < it.endTime }
                        ?: -1
                if (_activeSubtitleIndex.value != newIndex) {
                    _activeSubtitleIndex.value = newIndex
                }
                delay(300)
            }
        }
    }

    fun fetchListenList() {
        viewModelScope.launch {
            _isLoading.value = true
            _errorMessage.value = null
            val userToken = authViewModel.token.value
            if (userToken == null) {
                // The early return skips the finally block below, which is why isLoading is reset
                // here by hand.
                _errorMessage.value = "用户未登录"; _isLoading.value = false; return@launch
            }
            try {
                _listenList.value = repository.getListenManifest(userToken)
            } catch (e: Exception) {
                _errorMessage.value = "加载音视频列表失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadTextTrackFor(item: ListenItem) {
        // _isLoading is shared with fetchListenList and enterTestMode, so a call made while either
        // is running is ignored. A loaded track must be cleared through clearDetailState before
        // another item's track can load.
        if (_textTrack.value != null || _isLoading.value) return
        Log.d("调试-字幕", "[ViewModel] 🚀 1. 开始为 '${item.title}' 加载字幕...")
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The blocking request and the parsing run on IO, while every state write switches
                // back to Main.
                withContext(Dispatchers.IO) {
                    val request = Request.Builder().url(ApiClient.contentUrl(item.textTrackUrl)).build()
                    httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        response.body?.string()?.let { jsonString ->
                            val parsedTrack =
                                ApiClient.gson.fromJson(jsonString, TextTrack::class.java)
                            withContext(Dispatchers.Main) {
                                _textTrack.value = parsedTrack
                                _isLoading.value = false
                                Log.d("调试-字幕", "[ViewModel] ✅ 5. JSON解析成功并更新UI！")
                            }
                        } ?: run {
                            withContext(Dispatchers.Main) {
                                _errorMessage.value = "字幕文件内容为空"
                                _isLoading.value = false
                                Log.e("调试-字幕", "[ViewModel] ❌ 4. 读取JSON内容失败，响应体为空。")
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            _errorMessage.value = "加载字幕失败，错误码: ${response.code}"
                            _isLoading.value = false
                            Log.e(
                                "调试-字幕",
                                "[ViewModel] ❌ 3. 网络请求失败, 响应码: ${response.code}"
                            )
                        }
                    }
                    }
                }
            } catch (e: Exception) {
                // This also catches JSON parse failures from gson, not only network errors.
                withContext(Dispatchers.Main) {
                    _errorMessage.value = "加载字幕时出现异常: ${e.message}"
                    _isLoading.value = false
                    Log.e("调试-字幕", "[ViewModel] ❌ 捕获到异常: ${e.message}", e)
                }
            }
        }
    }

    /**
     * 安排一组新的、精确的闹钟来提醒我们更新字幕。
     */
    private fun scheduleSubtitleMessages() {
        // Cancelling first means repeated resyncs never leave duplicate messages for the same
        // boundary.
        cancelScheduledMessages() // 在安排新闹钟前，先取消所有旧的
        val sentences = _textTrack.value?.transcripts?.firstOrNull()?.sentences ?: return

        // Each sentence gets two messages carrying its index, so N sentences give 2N messages.
        // Once delivered, a message is not sent again, which is why seeks have to reschedule.
        sentences.forEachIndexed { index, sentence ->
            // 安排一个在句子开始时触发高亮的消息
            val msgStart = exoPlayer.createMessage(this) // this 就是我们的 ViewModel
                .setLooper(mainHandler.looper) // 在主线程接收消息，方便更新UI
                .setPosition(sentence.beginTime)
                .setPayload(index) // 附带上句子的索引
                .setType(MSG_TYPE_START_HIGHLIGHT)
                .send()
            scheduledMessages.add(msgStart)

            // 安排一个在句子结束时触发取消高亮的消息
            val msgEnd = exoPlayer.createMessage(this)
                .setLooper(mainHandler.looper)
                .setPosition(sentence.endTime)
                .setPayload(index)
                .setType(MSG_TYPE_END_HIGHLIGHT)
                .send()
            scheduledMessages.add(msgEnd)
        }
    }

    /**
     * 取消所有已安排的闹钟。
     */
    private fun cancelScheduledMessages() {
        if (scheduledMessages.isNotEmpty()) {
            scheduledMessages.forEach { it.cancel() }
            scheduledMessages.clear()
        }
    }

    /**
     * exitTestMode also pauses the player and seeks it to 0. Clearing the track lets
     * loadTextTrackFor run again; errorMessage is not touched here.
     */
    fun clearDetailState() {
        exitTestMode()
        cancelScheduledMessages()
        syncJob?.cancel()
        _textTrack.value = null
        _activeSubtitleIndex.value = -1
        // 清理媒体状态
        _videoUriToPlay.value = null
        _isVideoDownloading.value = false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    /**
     * The player must not be used after this point.
     */
    override fun onCleared() {
        super.onCleared()
        // ViewModel 销毁时释放 Player
        exoPlayer.release()
        Log.d("ListenViewModel", "ViewModel cleared and ExoPlayer released.")
    }

    /**
     * In normal mode the seek triggers a resync through onPositionDiscontinuity, and if the player
     * was paused, play() triggers one through onIsPlayingChanged.
     */
    fun seekToTime(timeMillis: Long) {
        // 直接命令我们自己的 exoPlayer 进行跳转
        exoPlayer.seekTo(timeMillis)
        // 跳转后，为了体验流畅，最好保持在播放状态
        if (!exoPlayer.isPlaying) {
            exoPlayer.play()
        }
    }

    // --- Practice Mode State ---
    private val _isTestMode = MutableStateFlow(false)
    val isTestMode: StateFlow<Boolean> = _isTestMode.asStateFlow()

    private val _listenTest = MutableStateFlow<ListenTest?>(null)
    val listenTest: StateFlow<ListenTest?> = _listenTest.asStateFlow()

    private val _currentQuestionIndex = MutableStateFlow(0)
    val currentQuestionIndex: StateFlow<Int> = _currentQuestionIndex.asStateFlow()

    /**
     * The keys are question ids, not positions in the question list.
     */
    private val _userAnswers = MutableStateFlow<Map<Int, String>>(emptyMap()) // Map<QuestionID, Answer>
    val userAnswers: StateFlow<Map<Int, String>> = _userAnswers.asStateFlow()

    private val _countdown = MutableStateFlow<Int?>(null)
    val countdown: StateFlow<Int?> = _countdown.asStateFlow()

    // --- 练习次数状态 ---
    private val _remainingPlays = MutableStateFlow(2)
    val remainingPlays: StateFlow<Int> = _remainingPlays.asStateFlow()

    private val _showTestResult = MutableStateFlow(false)
    val showTestResult: StateFlow<Boolean> = _showTestResult.asStateFlow()

    fun enterTestMode(item: ListenItem) {
        if (_isTestMode.value) return

        // isLoading stays true through the countdown, so loadTextTrackFor calls during that time
        // are ignored.
        _isLoading.value = true
        _errorMessage.value = null

        viewModelScope.launch {
            val test = repository.getListenTest(item.id)
            if (test != null) {
                _listenTest.value = test

                // 3秒倒计时
                for (i in 3 downTo 1) {
                    // The countdown shows 3, 2 and 1 for one second each, then goes back to null.
                    _countdown.value = i
                    delay(1000)
                }
                _countdown.value = null

                // Test mode is switched on before the seek and play, so the listener skips
                // subtitle syncing and cancels polling for this playback.
                _isTestMode.value = true

                // Start playback from the beginning
                exoPlayer.seekTo(0)
                exoPlayer.play()

            } else {
                _errorMessage.value = "无法加载测试题，请稍后重试。"
            }
            _isLoading.value = false
        }
    }

    // 简单倒计时：逐秒更新 countdown，结束后清空并回调
    fun triggerSimpleCountdown(seconds: Int, onFinished: () -> Unit) {
        // With seconds at 0 or below the loop does not run, and onFinished is called at once on
        // the main dispatcher.
        viewModelScope.launch {
            for (i in seconds downTo 1) {
                _countdown.value = i
                delay(1000)
            }
            _countdown.value = null
            onFinished()
        }
    }

    /**
     * The test state is reset to its starting values, and the player is paused at position 0.
     */
    fun exitTestMode() {
        _isTestMode.value = false
        _listenTest.value = null
        _currentQuestionIndex.value = 0
        _userAnswers.value = emptyMap()
        // 重置播放次数
        _remainingPlays.value = 2
        _showTestResult.value = false
        exoPlayer.pause()
        exoPlayer.seekTo(0)
    }

    fun setCurrentQuestionIndex(index: Int) {
        // The index must lie in [0, size); with no test loaded the size is 0, so the call does
        // nothing.
        if (index >= 0 && index < (_listenTest.value?.questions?.size ?: 0)) {
            _currentQuestionIndex.value = index
        }
    }

    fun submitAnswer(questionId: Int, answer: String) {
        val currentAnswers = _userAnswers.value.toMutableMap()
        currentAnswers[questionId] = answer
        _userAnswers.value = currentAnswers

        // Move to next question or show result if it's the last one
        if (_currentQuestionIndex.value < (_listenTest.value?.questions?.size ?: 0) - 1) {
            _currentQuestionIndex.value += 1
        } else {
            _showTestResult.value = true
        }
    }

    fun replayInTestMode() {
        // Starting from 2, two replays are allowed and a third call is ignored; each replay
        // restarts from position 0.
        if (_remainingPlays.value > 0) {
            exoPlayer.seekTo(0)
            exoPlayer.play()
            _remainingPlays.value -= 1
        }
    }

    /**
     * These message types must match the branches in handleMessage, and they are the types used by
     * playSegment and scheduleSubtitleMessages.
     */
    companion object {
        const val MSG_TYPE_START_HIGHLIGHT = 1
        const val MSG_TYPE_END_HIGHLIGHT = 2
        const val MSG_TYPE_PAUSE_AT_END = 3
        private const val TAG = "调试-字幕"
    }
}
