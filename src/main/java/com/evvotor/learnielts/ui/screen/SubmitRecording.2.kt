package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair

/**
 * Scores one spoken attempt at the current word: uploads the audio, asks for recognition, grades
 * it and updates the shared UI state. The audio file is deleted on every exit path, including
 * early returns and exceptions.
 */
private suspend fun submitRecording(
    questions: List<Pair<String, String>>,
    viewModel: DictionaryViewModel,
    planId: Int?,
    authViewModel: AuthViewModel,
    audioFile: File,
    failedAttempts: SnapshotStateList<String>,
    results: SnapshotStateList<Quad>,
    loadingStatus: MutableState<String?>,
    currentIndex: MutableIntState,
    recognizedText: MutableState<String?>,
    isCurrentAnswerCorrect: MutableState<Boolean?>,
    isWordRevealed: MutableState<Boolean>,
    consecutiveFailureCount: MutableIntState
) {
    setLoadingStatus(loadingStatus, "识别中...")
    // Word and definition are captured before any suspension so the result stays tied to the word
    // that was asked, even if the index moves during the upload.
    val safeWord = questions[getCurrentIndex(currentIndex)].first
    val transientSafeDef = ChineseDefinitionExtractor.extract(
        viewModel.getDefinition(safeWord)
    ) ?: ""
    try {
        // A null plan id is sent as 0.
        val safePlanIdValue = planId ?: 0

        val uploadResponse = authViewModel.generateUploadUrl(audioFile.name)
        if (uploadResponse == null) {
            setLoadingStatus(loadingStatus, "❌ 获取授权失败")
            return
        }

        val uploadSuccess = withContext(Dispatchers.IO) {
            uploadSuccess(audioFile, uploadResponse)
        }

        if (!uploadSuccess) {
            setLoadingStatus(loadingStatus, "❌ 网络上传失败")
            return
        }

        val recognitionResponse = authViewModel.recognizeSpeechTransient(
            uploadResponse.object_key,
            safeWord,
            safePlanIdValue
        )
        // Loading status is cleared only after recognition returns; earlier exits leave their
        // error text showing instead.
        setLoadingStatus(loadingStatus, null)

        if (recognitionResponse == null) {
            setRecognizedText(recognizedText, "识别失败")
            setIsCurrentAnswerCorrect(isCurrentAnswerCorrect, false)
            failedAttempts.add("API Error/No Response")
        } else {
            setRecognizedText(recognizedText, recognitionResponse.recognized_text ?: "")
            // Compare ignoring whitespace, hyphens and case; otherwise ask whether the words are homophones
            val clean = getRecognizedText(recognizedText)!!.replace(Regex("[\\s-]"), "").lowercase()
            val targ = safeWord.replace(Regex("[\\s-]"), "").lowercase()

            var isSimilar = clean == targ
            if (!isSimilar) {
                // A blank recognition skips the homophone check and stays incorrect.
                if (!getRecognizedText(recognizedText).isNullOrBlank()) {
                    val spoken = getRecognizedText(recognizedText)!!
                    isSimilar = viewModel.checkIfHomophones(spoken, safeWord)
                }
            }

            setIsCurrentAnswerCorrect(isCurrentAnswerCorrect, isSimilar)
            if (getIsCurrentAnswerCorrect(isCurrentAnswerCorrect) != true) {
                if (!getRecognizedText(recognizedText).isNullOrBlank()) {
                    failedAttempts.add(getRecognizedText(recognizedText)!!)
                } else {
                    failedAttempts.add("[No Sound]")
                }
            }
        }

        // A failed upload or authorisation returns before this point, so it neither counts as a
        // failure nor changes the streak.
        if (getIsCurrentAnswerCorrect(isCurrentAnswerCorrect) == true) {
            setIsWordRevealed(isWordRevealed, true)
            setConsecutiveFailureCount(consecutiveFailureCount, 0)

            // Failed attempts are kept only for the current word; a correct answer resets them.
            failedAttempts.clear()

            results.add(Quad(safeWord, transientSafeDef, getRecognizedText(recognizedText) ?: "", true))
        } else {
            setConsecutiveFailureCount(
                consecutiveFailureCount,
                getConsecutiveFailureCount(consecutiveFailureCount) + 1
            )
        }
    } catch (e: Exception) {
        setLoadingStatus(loadingStatus, "错误: ${e.message}")
    } finally {
        audioFile.delete()
    }
}
