/*
 * Loads a list of test file names with the user's token, opens one exam by name, queues its
 * listening audio in one ExoPlayer, keeps answers by question number and scores them. Screen state
 * is exposed as read-only StateFlows backed by private mutable ones, and both loads run in
 * viewModelScope with isLoading raised around the work. loadExam has to run before scoring, since
 * calculateAndFinalizeScores does nothing while no exam is loaded. The player lives as long as the
 * ViewModel and is released in onCleared.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer

import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.Cet6Repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class Cet6ViewModel(
    application: Application,
    private val authViewModel: AuthViewModel
) : AndroidViewModel(application) {
    /**
     * The repository gets the same AuthViewModel instance, so it works with the same login state
     * as this ViewModel.
     */
    private val repository = Cet6Repository(ApiClient.authService, authViewModel)
    private val _testManifest = MutableStateFlow<List<String>>(emptyList())
    val testManifest: StateFlow<List<String>> = _testManifest.asStateFlow()
    private val _currentExam = MutableStateFlow<Cet4Exam?>(null)
    val currentExam: StateFlow<Cet4Exam?> = _currentExam.asStateFlow()
    private val _userAnswers = MutableStateFlow<Map<Int, String>>(emptyMap())
    val userAnswers: StateFlow<Map<Int, String>> = _userAnswers.asStateFlow()
    private val _isLoading = MutableStateFlow<Boolean>(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // 存储最终考试分数
    private val _examScore = MutableStateFlow<Cet4Score?>(null)
    val examScore: StateFlow<Cet4Score?> = _examScore.asStateFlow()


    // ExoPlayer实例
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(application).build()

    fun fetchTestManifest() {
        viewModelScope.launch {
            _isLoading.value = true
            // The token is read once per call; when it is null, the repository is never called.
            val token = authViewModel.token.value
            if (token == null) {
                _errorMessage.value = "用户未登录"
                _isLoading.value = false
                return@launch
            }
            val manifest = repository.getTestManifest(token)
            // An empty result counts as a failure and leaves the previously shown list unchanged.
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
            // Clearing the exam, the answers and the player before the request keeps answers from
            // an earlier exam from being scored against the new one, and stops the old audio while
            // the new exam loads.
            _currentExam.value = null
            _userAnswers.value = emptyMap()
            exoPlayer.stop()
            exoPlayer.clearMediaItems()

            // If this returns null, the old exam is already gone, so currentExam stays null and
            // only the error is set.
            val exam = repository.getExamDetail(fileName)
            if (exam != null) {
                _currentExam.value = exam
                // 立即准备听力音频
                val listeningPart = exam.parts.find { it.partType == "listening" }

                if (listeningPart != null) {
                    val audioUrl = listeningPart.audioUrl
                    if (audioUrl != null) {
                        exoPlayer.setMediaItem(MediaItem.fromUri(ApiClient.contentUrl(audioUrl)))
                        // prepare only buffers the audio; playback waits for playListeningAudio.
                        exoPlayer.prepare()
                    }
                }
            } else {
                _errorMessage.value = "加载试卷失败，请重试"
            }
            _isLoading.value = false
        }
    }

    // 更新用户的选择
    fun updateUserAnswer(questionNumber: Int, answer: String) {
        // A new map is assigned instead of changing the old one, so the StateFlow sees a changed
        // value; giving the same answer twice yields an equal map and emits nothing new.
        val currentAnswers = _userAnswers.value.toMutableMap()
        currentAnswers[questionNumber] = answer
        _userAnswers.value = currentAnswers
    }

    // 播放听力音频
    fun playListeningAudio() {
        if (!exoPlayer.isPlaying) {
            exoPlayer.play()
        }
    }

    // 清理资源
    fun cleanupPlayerResources() {
        // playWhenReady is cleared as well, so the player does not start on its own if it is
        // prepared again.
        exoPlayer.stop()
        exoPlayer.playWhenReady=false
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }

    // 在 ViewModel 销毁时释放播放器
    override fun onCleared() {
        super.onCleared()
        // The player cannot be used after release.
        exoPlayer.release()
    }

    // 计算最终分数
    fun calculateAndFinalizeScores() {
        // Answers are compared without regard to case, and unanswered questions add nothing. In
        // listening, questions numbered up to 15 earn 7.1 and later ones 14.2, so correct answers
        // to questions 3 and 20 give 21.3. In reading, each correct answer earns 3.55 in section
        // A, 7.1 in B and 14.2 in C, and other section ids are ignored.
        val exam = _currentExam.value ?: return
        val answers = _userAnswers.value
        var listeningScore = 0f
        var readingScore = 0f

            exam.parts.forEach { part ->
            when (part.partType) {
                "listening" -> {
                    // Listening questions sit under sections, then question groups; a null list at
                    // either level is skipped.
                    part.sections?.forEach { section ->
                        section.questionGroups?.forEach { group ->
                            group.questions.forEach { question ->
                                val userAnswer = answers[question.questionNumber]
                                if (userAnswer != null && userAnswer.equals(question.correctAnswer, ignoreCase = true)) {
                                    listeningScore += if (question.questionNumber <= 15) 7.1f else 14.2f
                                }
                            }
                        }
                    }
                }
                "reading" -> {
                    part.sections?.forEach { section ->
                        when(section.sectionId) { // 使用 sectionId 来识别部分
                            "A" -> { // Section A: 选词填空
                                section.questions?.forEach { question -> // 使用顶层的 questions
                                    val userAnswer = answers[question.questionNumber]
                                    if (userAnswer != null && userAnswer.equals(question.correctAnswer, ignoreCase = true)) {
                                        readingScore += 3.55f
                                    }
                                }
                            }
                            "B" -> { // Section B: 信息匹配
                                section.questions?.forEach { question -> // 使用顶层的 questions
                                    val userAnswer = answers[question.questionNumber]
                                    if (userAnswer != null && userAnswer.equals(question.correctAnswer, ignoreCase = true)) {
                                        readingScore += 7.1f
                                    }
                                }
                            }
                            "C" -> { // Section C: 深度阅读
                                // Section C questions are nested inside passages, not in
                                // section.questions.
                                section.passages?.forEach { passage ->
                                    passage.questions.forEach { question ->
                                        val userAnswer = answers[question.questionNumber]
                                        if (userAnswer != null && userAnswer.equals(question.correctAnswer, ignoreCase = true)) {
                                            readingScore += 14.2f
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        _examScore.value = Cet4Score(
            listeningScore = listeningScore,
            readingScore = readingScore,
            writingAnswer = answers[-1] ?: "", // 写作以 -1 为题号保存
            translationAnswer = answers[-2] ?: "" // 翻译以 -2 为题号保存
        )
    }

}
