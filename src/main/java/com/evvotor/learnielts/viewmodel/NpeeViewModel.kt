/*
 * Runs one exam session as state flows. fetchTestManifest fills the list of test file names.
 * loadExam clears old answers and loads one exam by file name. updateUserAnswer records answers
 * keyed by question number, and calculateAndFinalizeScores grades them against the loaded exam.
 * Both loaders share isLoading and errorMessage, and an error message stays set until
 * clearErrorMessage is called.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.NpeeRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NpeeViewModel(application: Application, private val authViewModel: AuthViewModel) : AndroidViewModel(application) {

    /**
     * The repository gets the same AuthViewModel whose token this class reads.
     */
    private val repository = NpeeRepository(ApiClient.authService, authViewModel)

    private val _testManifest = MutableStateFlow<List<String>>(emptyList())
    val testManifest: StateFlow<List<String>> = _testManifest.asStateFlow()

    private val _examScore = MutableStateFlow<Cet4Score?>(null)
    val examScore: StateFlow<Cet4Score?> = _examScore.asStateFlow()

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
            // The token is read once when the coroutine starts; if it is null, the fetch ends with
            // an error and the repository is never called.
            val token = authViewModel.token.value
            if (token == null) {
                _errorMessage.value = "用户未登录"
                _isLoading.value = false
                return@launch
            }

            val manifest = repository.getTestManifest(token)
            // An empty list counts as a failure, so the previous manifest stays in place.
            if (manifest.isNotEmpty()) {
                _testManifest.value = manifest
            } else {
                _errorMessage.value = "无法加载考研试卷列表"
            }
            _isLoading.value = false
        }
    }

    fun loadExam(fileName: String) {
        viewModelScope.launch {
            _isLoading.value = true
            // The exam and answers are cleared before the request, so a failed load leaves no exam
            // and scoring then returns early.
            _currentExam.value = null
            _userAnswers.value = emptyMap()
            val exam = repository.getExamDetail(fileName)
            if (exam != null) {
                _currentExam.value = exam
            } else {
                _errorMessage.value = "加载试卷失败，请重试"
            }
            _isLoading.value = false
        }
    }

    fun updateUserAnswer(questionNumber: Int, answer: String) {
        // A fresh map is assigned so the StateFlow gets a new, unequal value; answering the same
        // question again replaces the earlier answer.
        val currentAnswers = _userAnswers.value.toMutableMap()
        currentAnswers[questionNumber] = answer
        _userAnswers.value = currentAnswers
    }

    fun calculateAndFinalizeScores() {
        // If no exam is loaded, nothing is scored and examScore keeps its previous value.
        val exam = _currentExam.value ?: return
        val answers = _userAnswers.value
        var readingScore = 0.0f
        var useOfEnglishScore = 0.0f

        // Parts of any other type add nothing. Answers match case-insensitively, and an unanswered
        // question counts as wrong.
        for (part in exam.parts) {
            when (part.partType) {
                "useOfEnglish" -> {
                    part.questions?.forEach {
                        val userAnswer = answers[it.questionNumber]
                        if (userAnswer?.equals(it.correctAnswer, ignoreCase = true) == true) {
                            // Each correct useOfEnglish answer adds 0.5, so 20 correct answers
                            // give 10.0.
                            useOfEnglishScore += 0.5f
                        }
                    }
                }
                "reading" -> {
                    part.sections?.forEach { section ->
                        // Score Passage-based questions
                        section.passages?.forEach { passage ->
                            passage.questions.forEach {
                                val userAnswer = answers[it.questionNumber]
                                if (userAnswer?.equals(it.correctAnswer, ignoreCase = true) == true) {
                                    // Passage questions and section questions each add 2.0 per
                                    // correct answer; 15 correct reading answers plus 20 correct
                                    // useOfEnglish answers give 30 + 10 = 40.0.
                                    readingScore += 2.0f
                                }
                            }
                        }
                        // Score Section-based questions
                        section.questions?.forEach {
                            val userAnswer = answers[it.questionNumber]
                            if (userAnswer?.equals(it.correctAnswer, ignoreCase = true) == true) {
                                readingScore += 2.0f
                            }
                        }
                    }
                }
            }
        }

        // The combined total goes into readingScore, while the writing and translation text are
        // passed through ungraded and are empty when unanswered.
        val score = Cet4Score(
            readingScore = readingScore + useOfEnglishScore,
            writingAnswer = answers[-1] ?: "", // Answer stored under question number -1
            translationAnswer = answers[-2] ?: ""  // Answer stored under question number -2
        )
        _examScore.value = score
    }

    fun clearErrorMessage() {
        _errorMessage.value = null
    }
}
