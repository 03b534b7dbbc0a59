/*
 * Loads the audiobook list and a book's detail through the repository and exposes them, with
 * loading and error state, as StateFlows. It drives one ExoPlayer whose playlist holds one media
 * item per chapter, and it tracks which paragraph of the playing chapter should be highlighted.
 * Highlighting comes from two sources: PlayerMessages posted at each paragraph's begin and end
 * times and delivered to handleMessage on the main looper, plus a 300 ms polling coroutine that
 * recomputes the index from the playback position. resynchronizeSubtitles rebuilds both sources.
 * The player listener calls it when the player becomes ready, after seeks and when playback
 * starts. prepareBookPlaylist must run before chapters are selected, so that playlist positions
 * line up with chapterIndex - 1.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import com.evvotor.learnielts.data.model.AudioBookDetail
import com.evvotor.learnielts.data.model.AudioBookSnippet
import com.evvotor.learnielts.data.model.Paragraph
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.ListenRepository
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Implements PlayerMessage.Target so the player can deliver scheduled highlight messages back to
 * this object.
 */
class AudioBookViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application), PlayerMessage.Target {

    private val repository = ListenRepository(ApiClient.authService, authViewModel)
    private val _audioBooks = MutableStateFlow<List<AudioBookSnippet>>(emptyList())
    val audioBooks: StateFlow<List<AudioBookSnippet>> = _audioBooks.asStateFlow()

    // 将当前书籍的详情（包含章节和段落）作为状态进行管理
    private val _currentBookDetail = MutableStateFlow<AudioBookDetail?>(null)
    val currentBookDetail: StateFlow<AudioBookDetail?> = _currentBookDetail.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * One player per ViewModel; stopAndReleasePlayer only empties it so it can be reused, and only
     * onCleared releases it.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(application).build()
    /**
     * -1 means no paragraph is highlighted; otherwise it indexes the paragraphs of the chapter
     * that matches the current media item.
     */
    private val _activeParagraphIndex = MutableStateFlow(-1)
    val activeParagraphIndex: StateFlow<Int> = _activeParagraphIndex.asStateFlow()

    private var isPlayerPrepared = false
    /**
     * At most one polling job runs; it is cancelled before a new one is launched and whenever
     * playback stops.
     */
    private var syncJob: Job? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Holds the pending messages for the current chapter, so a resync or stop can cancel them.
     */
    private val scheduledMessages = mutableListOf<PlayerMessage>()

    fun fetchAudioBookList() {
        viewModelScope.launch {
            _isLoading.value = true
            // With no token, the run branch sets the error and clears loading itself, because the
            // finally block only covers the request path.
            authViewModel.token.value?.let { token ->
                try {
                    _audioBooks.value = repository.getAudioBookManifest(token)
                } catch (e: Exception) {
                    _errorMessage.value = "加载书单失败: ${e.message}"
                } finally {
                    _isLoading.value = false
                }
            } ?: run {
                _errorMessage.value = "用户未登录"
                _isLoading.value = false
            }
        }
    }

    /**
     * 接收一个书籍概要对象，加载其详细内容。
     */
    fun fetchAudioBookDetail(snippet: AudioBookSnippet) {
        viewModelScope.launch {

            _isLoading.value = true
            // Clearing first keeps the previous book from showing while loading; on failure the
            // detail stays null.
            _currentBookDetail.value = null // 清空旧数据

            try {
                // 传入文件路径，而不是整个对象
                val detailData = repository.getAudioBookDetail(snippet.detail_oss_path)
                _currentBookDetail.value = detailData

            } catch (e: Exception) {
                _errorMessage.value = "加载书籍详情失败: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    // 在UI选择章节后调用，启动播放和字幕同步。
    fun selectChapter(index: Int) {
        // The index is a playlist position (chapterIndex - 1), and the seek is skipped when that
        // item is already playing, so choosing the current chapter again keeps the position.
        if (exoPlayer.currentMediaItemIndex != index) {
            exoPlayer.seekToDefaultPosition(index)
        }

        //开始播放
        exoPlayer.play()

        // 确保监听器只被设置一次
        if (playerListener == null) {
            // The listener is attached lazily on first use, from whichever entry point runs first.
            setPlayer(exoPlayer)
        }

        // 当用户切换章节时，强制重同步，以防章节切换后状态未更新
        resynchronizeSubtitles()

    }

    // 后台下载音频的辅助函数
    private fun downloadAudioInBackground(url: String, targetFile: File) {

        viewModelScope.launch(Dispatchers.IO) { // 确保在IO线程执行
            try {
                val request = Request.Builder().url(url).build()
                // A response that is not successful, or has no body, writes nothing and logs
                // nothing.
                OkHttpClient().newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    response.body?.byteStream()?.use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    Log.d("调试-AudioBookVM", "✅ 音频后台下载成功: ${targetFile.path}")
                }
                }
            } catch (e: Exception) {
                Log.e("调试-AudioBookVM", "❌ 音频后台下载失败", e)
            }
        }
    }

    fun stopAndReleasePlayer() {
        syncJob?.cancel() // 停止字幕同步任务
        cancelScheduledMessages() // 取消所有已安排的字幕消息

        // 不要调用 exoPlayer.release()，只做停止和清理
        exoPlayer.stop()
        // With the media items cleared, prepareBookPlaylist must run again before anything can
        // play.
        exoPlayer.clearMediaItems()

        // 重置状态
        isPlayerPrepared = false
        _currentBookDetail.value = null
    }


    // --- 字幕同步逻辑 ---
    private var playerListener: Player.Listener? = null
    /**
     * The player is stopped and its listener detached before release; it must not be touched
     * afterwards.
     */
    override fun onCleared() {
        super.onCleared()
        stopAndReleasePlayer()
        playerListener?.let { exoPlayer.removeListener(it) }
        exoPlayer.release()
    }

    fun setPlayer(player: ExoPlayer) {
        // Any earlier listener is removed from exoPlayer before the new one is attached to the
        // given player.
        playerListener?.let { exoPlayer.removeListener(it) }
        val newListener = createPlayerListener()
        player.addListener(newListener)
        this.playerListener = newListener

        // onPlaybackStateChanged will not fire for a state the player is already in, so a ready
        // player is synced here.
        if (player.playbackState == Player.STATE_READY) {
            resynchronizeSubtitles()
        }
    }

    fun seekToTime(timeMillis: Long) {
        // The seek raises a SEEK discontinuity, and the listener reacts to it by resyncing.
        exoPlayer.seekTo(timeMillis)
        if (!exoPlayer.isPlaying) {
            exoPlayer.play()
        }
    }

    // 翻页到某章节时调用：播放器切到该章节（不自动播放），并按新章节重排字幕高亮
    fun setActiveChapter(index: Int) {
        if (exoPlayer.currentMediaItemIndex != index && index < exoPlayer.mediaItemCount) {
            exoPlayer.seekToDefaultPosition(index)
        }
        // The old chapter's highlight is dropped before the resync computes a new one.
        _activeParagraphIndex.value = -1
        if (playerListener == null) {
            setPlayer(exoPlayer)
        }
        resynchronizeSubtitles()
    }

    fun play() {
        if (playerListener == null) {
            setPlayer(exoPlayer)
        }
        exoPlayer.play()
    }

    // 暂停后监听器会取消字幕轮询
    fun pause() {
        exoPlayer.pause()
    }

    // 点击当前章节的某段：跳到该段开头并播放
    fun seekToParagraph(paragraphIndex: Int) {
        // Chapter numbers start at 1, so chapter 3 matches media item 2. The method returns
        // quietly when no chapter matches or the index is out of range.
        val chapter = _currentBookDetail.value?.chapters?.find { it.chapterIndex - 1 == exoPlayer.currentMediaItemIndex }
        val paragraph = chapter?.paragraphs?.getOrNull(paragraphIndex) ?: return
        // The highlight is set at once, so the UI responds before the seek settles.
        _activeParagraphIndex.value = paragraphIndex
        seekToTime(paragraph.beginTime)
    }

    // --- 字幕同步核心逻辑 ---

    override fun handleMessage(messageType: Int, payload: Any?) {
        // A payload that is not an Int is ignored.
        val paragraphIndex = payload as? Int ?: return
        when (messageType) {
            MSG_TYPE_START_HIGHLIGHT -> {
                _activeParagraphIndex.value = paragraphIndex
            }

            MSG_TYPE_END_HIGHLIGHT -> {
                // Clears only if this paragraph is still the one highlighted. If paragraph 2 ends
                // at 3000 ms and paragraph 3 starts at 3000 ms, a late end message for 2 cannot
                // clear 3.
                if (_activeParagraphIndex.value == paragraphIndex) {
                    _activeParagraphIndex.value = -1
                }
            }
        }
    }

    private fun createPlayerListener(): Player.Listener {
        return object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState == Player.STATE_READY) {
                    resynchronizeSubtitles()
                }
            }

            override fun onPositionDiscontinuity(
                oldPosition: Player.PositionInfo,
                newPosition: Player.PositionInfo,
                reason: Int
            ) {
                // Other discontinuity reasons do not resync.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    resynchronizeSubtitles()
                }
            }

            // 监听播放和暂停状态的改变
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // Pausing stops only the polling; scheduled messages stay pending and fire only
                // when playback reaches their positions.
                if (isPlaying) {
                    // 开始播放时，重新同步并启动字幕高亮
                    resynchronizeSubtitles()
                } else {
                    // 停止或暂停时，取消字幕高亮任务
                    syncJob?.cancel()
                }
            }
        }
    }

    private fun resynchronizeSubtitles() {
        // Stale messages from an earlier chapter or position are removed before new ones are
        // scheduled.
        cancelScheduledMessages()

        val currentMediaItemIndex = exoPlayer.currentMediaItemIndex
        // 章节序号从 1 开始，播放列表索引从 0 开始
        val currentChapter = _currentBookDetail.value?.chapters?.find { it.chapterIndex - 1 == currentMediaItemIndex }
        currentChapter?.let { scheduleSubtitleMessages(it.paragraphs) }

        syncJob?.cancel()
        // Runs on viewModelScope, which is main-thread bound, so the player is read on the thread
        // that built it.
        syncJob = viewModelScope.launch {
            while (true) {
                val currentPositionMs = exoPlayer.currentPosition
                // 使用段落自带的 beginTime 和 endTime 来精确判断
                val newActiveIndex = currentChapter?.paragraphs?.indexOfFirst { paragraph ->
                    currentPositionMs >= paragraph.beginTime && currentPositionMs < paragraph.endTime
                } ?: -1

                if (_activeParagraphIndex.value != newActiveIndex) {
                    _activeParagraphIndex.value = newActiveIndex
                }
                delay(300)
            }
        }
    }

    // 为指定章节的所有段落安排字幕高亮事件
    private fun scheduleSubtitleMessages(paragraphs: List<Paragraph>) {
        // Posts two messages per paragraph, both carrying its list index, so a chapter of n
        // paragraphs gets 2n entries in scheduledMessages.
        paragraphs.forEachIndexed { index, paragraph ->
            // 安排“开始高亮”事件
            val startMessage = exoPlayer.createMessage(this)
                .setLooper(mainHandler.looper)
                .setPosition(paragraph.beginTime) // 直接使用毫秒时间
                .setPayload(index)
                .setType(MSG_TYPE_START_HIGHLIGHT)
                .send()
            scheduledMessages.add(startMessage)

            // 安排“结束高亮”事件
            val endMessage = exoPlayer.createMessage(this)
                .setLooper(mainHandler.looper)
                .setPosition(paragraph.endTime) // 直接使用毫秒时间
                .setPayload(index)
                .setType(MSG_TYPE_END_HIGHLIGHT)
                .send()
            scheduledMessages.add(endMessage)
        }
    }


    // 取消所有已安排的消息
    private fun cancelScheduledMessages() {
        if (scheduledMessages.isNotEmpty()) {
            scheduledMessages.forEach { it.cancel() }
            // Clearing keeps already-cancelled messages from being cancelled again on the next
            // resync.
            scheduledMessages.clear()
        }
    }

    /**
     * 为一整本书构建播放列表。
     */
    fun prepareBookPlaylist(book: AudioBookDetail) {
        // 1. 准备给播放器的 MediaItem 列表
        val mediaItems = book.chapters.map { chapter ->
            MediaItem.fromUri(ApiClient.contentUrl(chapter.audioLink))
        }

        // 2. 将整个播放列表设置给播放器
        exoPlayer.setMediaItems(mediaItems)
        // Loads the first item without playing it; playback starts through play or selectChapter.
        exoPlayer.prepare()
        isPlayerPrepared = true
    }

    companion object {
        /**
         * handleMessage uses these message types to tell paragraph starts from paragraph ends.
         */
        const val MSG_TYPE_START_HIGHLIGHT = 1
        const val MSG_TYPE_END_HIGHLIGHT = 2
        private const val TAG = "AudioBook-Sync"
    }
}
