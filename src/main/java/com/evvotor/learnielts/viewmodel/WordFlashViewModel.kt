/*
 * Runs a rhythm-tapping flashcard session: words are shown one per beat of a looping music track,
 * and the user must tap near each beat to move on. prepareSession loads the beat times, sets up
 * the player and builds items from dictionary definitions and fetched image URLs, and the first
 * tap after that starts playback. A polling coroutine started in init reads the player position
 * while playing. It uses that position to drive the tap-window flag and the progress bar, and to
 * pause automatically on a missed beat. onUserTap and that loop share the beat index and playing
 * flag, and after any pause the next tap restarts from beat 0.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.WordFlashRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WordFlashViewModel(
    application: Application,
    private val dictionaryViewModel: DictionaryViewModel,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {

    private val repository = WordFlashRepository(application)

    /**
     * Exposed publicly, but released in onCleared, so it must not be used after the view model is
     * cleared.
     */
    public val exoPlayer: ExoPlayer = ExoPlayer.Builder(application).build()

    /**
     * Beat times in milliseconds of playback position, compared directly with
     * exoPlayer.currentPosition and indexed by _currentBeatIndex.
     */
    private val _beatTimestamps = MutableStateFlow<List<Long>>(emptyList())

    // 音乐清单
    private val _musicList = MutableStateFlow<List<com.evvotor.learnielts.data.model.WordFlashMusicItem>>(emptyList())
    val musicList: StateFlow<List<com.evvotor.learnielts.data.model.WordFlashMusicItem>> = _musicList.asStateFlow()

    // 单词列表
    private val _wordFlashItems = MutableStateFlow<List<WordFlashItem>>(emptyList())
    val wordFlashItems: StateFlow<List<WordFlashItem>> = _wordFlashItems.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _currentBeatIndex = MutableStateFlow(0)
    val currentBeatIndex: StateFlow<Int> = _currentBeatIndex.asStateFlow()

    private val _contentType = MutableStateFlow(ContentType.WORD)
    val contentType: StateFlow<ContentType> = _contentType.asStateFlow()

    private val _tapResult = MutableStateFlow(TapResult.NONE)
    val tapResult: StateFlow<TapResult> = _tapResult.asStateFlow()

    // 用于决定背景颜色
    private val _isTapWindowActive = MutableStateFlow(false)
    val isTapWindowActive: StateFlow<Boolean> = _isTapWindowActive.asStateFlow()

    // 进度条状态
    private val _progressToNextBeat = MutableStateFlow(1f) // 1.0=刚点完, 0.0=刚到达下一个点
    val progressToNextBeat: StateFlow<Float> = _progressToNextBeat.asStateFlow()

    /**
     * Half-width of the hit window: a tap within 300 ms either side of the beat is a hit, and the
     * window flag turns on 300 ms before the beat.
     */
    private val tapToleranceMillis = 300L
    /**
     * Beats 0 to 4 accept any tap as a hit and are never judged as missed by the polling loop.
     */
    private val gracePeriodBeats = 5 // 宽限期节拍数
    /**
     * Kept so the loop can be cancelled in onCleared and replaced if setupPlayerListener runs
     * again.
     */
    private var syncJob: Job? = null

    init {
        setupPlayerListener()
    }

    fun loadMusicManifest() {
        viewModelScope.launch {
            // Without a token nothing is fetched and the current list stays as it was.
            val token = authViewModel.token.value ?: return@launch
            val tracks = repository.getMusicManifest(token)
            _musicList.value = tracks
            Log.d("WordFlashViewModel", "Loaded ${tracks.size} music items from backend.")
        }
    }

    fun prepareSession(musicItem: com.evvotor.learnielts.data.model.WordFlashMusicItem, words: List<String>) {
        viewModelScope.launch {
            // Stops the polling loop from judging beats while the beat list and media are swapped,
            // and the session only starts again through onUserTap.
            _isPlaying.value = false
            _currentBeatIndex.value = 0

            // 1. 加载节拍
            val beats = repository.loadBeatTimestamps(musicItem.beatsUrl)
            _beatTimestamps.value = beats
            Log.d("WordFlashViewModel", "Session Prep: Loaded ${beats.size} beats from ${musicItem.beatsUrl}")

            // 2. 加载音乐
            exoPlayer.stop()
            exoPlayer.clearMediaItems()
            val mediaItem = MediaItem.fromUri(Uri.parse(ApiClient.contentUrl(musicItem.musicUrl)))
            exoPlayer.setMediaItem(mediaItem)
            // Loops the track, and advanceToNextBeat likewise wraps the beat index to 0 after the
            // last beat.
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
            exoPlayer.prepare()

            // 3. 将预加载数据请求外包给Repository，只拿到图片map
            val token = authViewModel.token.value
            // A missing token or a null result both give an empty map, so every item then gets an
            // empty image URL.
            val imageUrlMap = if (token != null) {
                repository.getWordImageUrls(token, words) ?: emptyMap()
            } else {
                emptyMap()
            }
            android.util.Log.d("调试-WordFlashViewModel", "Session Prep: Fetched ${imageUrlMap.size} image URLs from backend.")

            // 4. 组合数据：释义来自本地，图片URL来自我们刚请求的map
            val items = words.map { word ->
                var rawDefinition = dictionaryViewModel.getDefinition(word) ?: "（无释义）"
                // 过滤：只加给用户看的 Entry
                val startIndex = rawDefinition.indexOf("中文释义：")
                val posIndex = rawDefinition.indexOf("词性：")
                // If either marker is missing or they are out of order, the whole definition, or
                // the placeholder, is kept unchanged.
                if (startIndex != -1 && posIndex != -1 && posIndex > startIndex) {
                    // 提取“中文释义：”后面、到“词性：”前面之间的这一段
                    val cleanEntry = rawDefinition.substring(startIndex + "中文释义：".length, posIndex)
                    rawDefinition = cleanEntry.trim()
                }
                // Lookup is by the lowercased word, and a word with no entry gets an empty string
                // as its URL.
                val imageUrl = imageUrlMap[word.lowercase()]?.let { ApiClient.contentUrl(it) } ?: ""
                WordFlashItem(word, rawDefinition, imageUrl)
            }
            _wordFlashItems.value = items
            android.util.Log.d("调试-WordFlashViewModel", "Session Prep: Prepared ${items.size} word items.")
        }
    }

    private fun setupPlayerListener() {
        syncJob?.cancel()
        syncJob = viewModelScope.launch {
            // Runs for the view model's whole lifetime and does nothing but sleep while not
            // playing.
            while (true) {
                if (_isPlaying.value) {
                    val currentTime = exoPlayer.currentPosition

                    val currentIndex = _currentBeatIndex.value
                    // With no beat at this index the target is Long.MAX_VALUE, which keeps the tap
                    // window inactive.
                    val currentBeatTime = _beatTimestamps.value.getOrNull(currentIndex) ?: Long.MAX_VALUE

                    // 1. 控制背景闪烁 (窗口激活)
                    _isTapWindowActive.value = currentTime >= currentBeatTime - tapToleranceMillis

                    // 2. 宽限期逻辑
                    // 只要 (当前节拍 >= 宽限期节拍数) 就开启自动判错。
                    // 这保证了你在第 5 个点之后漏按，它会自动暂停。
                    if (currentIndex >= gracePeriodBeats && currentTime > currentBeatTime + tapToleranceMillis) {
                        Log.d("WordFlashDebug", "Missed beat $currentIndex. Pausing.")
                        _tapResult.value = TapResult.MISS_LATE
                        pause()
                    }

                    // 3. 计算进度条比例
                    val nextTime = currentBeatTime
                    // For beat 0 the previous time is 0, so the bar measures from the start of the
                    // track.
                    val prevTime = _beatTimestamps.value.getOrNull(currentIndex - 1) ?: 0L
                    val totalInterval = (nextTime - prevTime).toFloat()

                    if (totalInterval > 0) {
                        val timeLeft = nextTime - currentTime
                        // Example: previous beat 1000, next 1500, position 1200 gives 300 / 500 =
                        // 0.6, so the bar shrinks toward 0 as the beat nears.
                        _progressToNextBeat.value = (timeLeft / totalInterval).coerceIn(0f, 1f)
                    }
                }
                // Polls about 60 times a second.
                delay(16L)
            }
        }
    }

    fun onUserTap() {
        // Does nothing until prepareSession has loaded beats.
        if (_beatTimestamps.value.isEmpty()) return

        // While stopped, whether at first or after a miss, a tap restarts from beat 0 instead of
        // being judged.
        if (!_isPlaying.value) {
            startSession()
            return
        }

        val currentTime = exoPlayer.currentPosition
        val currentIndex = _currentBeatIndex.value

        // 宽限期内 (前5个点)：只要你按了就给你一次机会
        if (currentIndex < gracePeriodBeats) {
            _tapResult.value = TapResult.HIT
            advanceToNextBeat()
        } else {
            // Returning here also skips the scheduled reset of the tap result below.
            val targetTime = _beatTimestamps.value.getOrNull(currentIndex) ?: return
            // Example: target 4000 ms; a tap before 3700 is early, 3700 to 4300 is a hit, and
            // after 4300 is late, and both misses pause.
            if (currentTime < targetTime - tapToleranceMillis) {
                _tapResult.value = TapResult.MISS_EARLY
                pause()
            } else if (currentTime <= targetTime + tapToleranceMillis) {
                _tapResult.value = TapResult.HIT
                advanceToNextBeat()
            } else {
                _tapResult.value = TapResult.MISS_LATE
                pause()
            }
        }

        // Clears the feedback 300 ms later so it shows only briefly, and each tap schedules its
        // own reset.
        viewModelScope.launch {
            delay(300)
            _tapResult.value = TapResult.NONE
        }
    }

    private fun advanceToNextBeat() {
        var nextIndex = _currentBeatIndex.value + 1
        // 循环逻辑：播到最后需要回到 0
        if (nextIndex >= _beatTimestamps.value.size) {
            nextIndex = 0
        }
        _currentBeatIndex.value = nextIndex
        // Reads the index back from the flow, so the content always follows the stored beat.
        updateContentForBeat(_currentBeatIndex.value)
    }

    private fun startSession() {
        // Playback needs a prepare again after the player was stopped or has ended.
        if (exoPlayer.playbackState == Player.STATE_IDLE || exoPlayer.playbackState == Player.STATE_ENDED) {
            exoPlayer.prepare()
        }
        _isPlaying.value = true
        _currentBeatIndex.value = 0
        updateContentForBeat(0)
        exoPlayer.seekTo(0)
        exoPlayer.play()
    }

    private fun pause() {
        _isPlaying.value = false
        exoPlayer.pause()
    }

    private fun updateContentForBeat(index: Int) {
        // Cycles word, definition and image every three beats; for example, beat 7 gives 7 % 3 =
        // 1, so DEFINITION is shown.
        val newType = when (index % 3) {
            0 -> ContentType.WORD
            1 -> ContentType.DEFINITION
            else -> ContentType.IMAGE
        }
        if (_contentType.value != newType) {
            _contentType.value = newType
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the polling loop before the player it reads from is released.
        syncJob?.cancel()
        exoPlayer.release()
    }
}
