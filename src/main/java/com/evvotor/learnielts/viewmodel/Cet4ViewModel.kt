/*
 * Holds the state for taking one exam: it fetches a list of exam file names with the login token,
 * loads one exam by name, prepares its listening audio in a single shared player, collects answers
 * by question number and scores them. Each result is exposed as a read-only StateFlow over a
 * private MutableStateFlow that only this class writes. loadExam resets answers and player media
 * before fetching, so scoring covers only answers given after the latest load. The player lives as
 * long as the view model and is released in onCleared.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.Cet4Repository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class Cet4ViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {
    // 传递整个 authViewModel 给 repository
    private val repository = Cet4Repository(ApiClient.authService, authViewModel)

    private val _testManifest = MutableStateFlow<List<String>>(emptyList())
    val testManifest: StateFlow<List<String>> = _testManifest.asStateFlow()

    private val _examScore = MutableStateFlow<Cet4Score?>(null)
    val examScore: StateFlow<Cet4Score?> = _examScore.asStateFlow()

    /**
     * Built once and reused for every exam; loadExam swaps its media item instead of creating a
     * new player.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(application).build()

    /**
     * Each update replaces the whole map so collectors see a new value, and a later answer for the
     * same number overwrites the earlier one.
     */
    private val _userAnswers = MutableStateFlow<Map<Int, String>>(emptyMap())
    val userAnswers: StateFlow<Map<Int, String>> = _userAnswers.asStateFlow()

    private val _currentExam = MutableStateFlow<Cet4Exam?>(null)
    val currentExam: StateFlow<Cet4Exam?> = _currentExam.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    fun fetchTestManifest() {
        viewModelScope.launch {
            _isLoading.value = true
            // 获取当前token
            val currentToken = authViewModel.token.value
            // The token is read once when the coroutine starts; on null the loading flag is
            // cleared before returning so it does not stay on.
            if (currentToken == null) {
                _errorMessage.value = "用户未登录"
                _isLoading.value = false
                return@launch
            }

            val manifest = repository.getTestManifest(currentToken)
            // An empty list counts as failure and leaves the previous manifest in place.
            if (manifest.isNotEmpty()) {
                _testManifest.value = manifest
            } else {
                _errorMessage.value = "无法加载试卷列表"
            }
            _isLoading.value = false
        }
    }

    fun loadExam(fileName: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clearing exam, answers and media before the fetch keeps a failed load from leaving
            // the old exam's answers or audio behind.
            _currentExam.value = null
            _userAnswers.value = emptyMap()
            exoPlayer.stop()
            exoPlayer.clearMediaItems()

            val exam = repository.getExamDetail(fileName)
            if (exam != null) {
                _currentExam.value = exam
                // Only the first part typed listening supplies audio; if it has no audioUrl the
                // player stays empty.
                val listeningPart = exam.parts.find { it.partType == "listening" }
                listeningPart?.audioUrl?.let { audioUrl ->
                    val mediaItem = MediaItem.fromUri(ApiClient.contentUrl(audioUrl))
                    exoPlayer.setMediaItem(mediaItem)
                    // Prepares without playing, so playback waits for playListeningAudio.
                    exoPlayer.prepare()
                }
            } else {
                _errorMessage.value = "加载试卷失败，请重试"
            }
            _isLoading.value = false
        }
    }

    fun updateUserAnswer(questionNumber: Int, answer: String) {
        val currentAnswers = _userAnswers.value.toMutableMap()
        currentAnswers[questionNumber] = answer
        _userAnswers.value = currentAnswers
    }

    fun playListeningAudio() {
        // Returns early while already playing, so repeated calls do nothing.
        if (exoPlayer.isPlaying) return
        exoPlayer.play()
    }

    fun cleanupPlayerResources() {
        exoPlayer.stop()
        // Clearing playWhenReady after stop keeps a later prepare from starting playback by
        // itself.
        exoPlayer.playWhenReady = false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // The player must not be used after release.
        exoPlayer.release()
    }

    fun calculateAndFinalizeScores() {
        // With no exam loaded, returns without touching examScore.
        val exam = _currentExam.value ?: return
        val answers = _userAnswers.value
        var listeningScore = 0f
        var readingScore = 0f

        exam.parts.forEach { part ->
            if (part.partType == "listening") {
                part.sections?.forEach { section ->
                    section.questionGroups?.forEach { group ->
                        group.questions.forEach { question ->
                            val userAnswer = answers[question.questionNumber]
                            // Matching ignores case, and an unanswered question gives null, which
                            // fails the == true check and scores nothing. Correct answers on
                            // questions 3 and 20 give 7.1 + 14.2 = 21.3.
                            if (userAnswer?.equals(question.correctAnswer, ignoreCase = true) == true) {
                                // 第15题及之前每题7.1分，之后每题14.2分
                                listeningScore += if (question.questionNumber <= 15) 7.1f else 14.2f
                            }
                        }
                    }
                }
            } else if (part.partType == "reading") {
                // Correct answers earn 3.55 in section A, 7.1 in B and 14.2 in C, and other
                // section ids add nothing. Two correct in A and one in C give 3.55 × 2 + 14.2 =
                // 21.3.
                part.sections?.forEach { section ->
                    when (section.sectionId) {
                        "A" -> section.questions?.forEach { question ->
                            val userAnswer = answers[question.questionNumber]
                            if (userAnswer?.equals(question.correctAnswer, ignoreCase = true) == true) {
                                readingScore += 3.55f
                            }
                        }
                        "B" -> section.questions?.forEach { question ->
                            val userAnswer = answers[question.questionNumber]
                            if (userAnswer?.equals(question.correctAnswer, ignoreCase = true) == true) {
                                readingScore += 7.1f
                            }
                        }
                        "C" -> section.passages?.forEach { passage ->
                            passage.questions.forEach { question ->
                                val userAnswer = answers[question.questionNumber]
                                if (userAnswer?.equals(question.correctAnswer, ignoreCase = true) == true) {
                                    readingScore += 14.2f
                                }
                            }
                        }
                    }
                }
            }
        }

        // 写作和翻译的作答以 -1 和 -2 为题号保存
        val translation = answers[-2] ?: ""
        // A missing writing or translation answer becomes an empty string rather than null.
        val writing = answers[-1] ?: ""

        // Writing and translation are passed on as raw text with no score; only listening and
        // reading are summed.
        _examScore.value = Cet4Score(
            listeningScore = listeningScore,
            readingScore = readingScore,
            translationAnswer = translation,
            writingAnswer = writing
        )
    }
}
