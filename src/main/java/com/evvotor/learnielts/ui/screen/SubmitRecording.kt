/*
 * Uploads a recorded audio file and checks the speech recognised from it against a target word.
 * Both submitRecording overloads follow the same path: they get a signed upload target from
 * AuthViewModel, PUT the file through uploadSuccess on the IO dispatcher, then request transient
 * recognition by the returned object key. Results reach the UI only through the Compose state
 * holders passed in, which are written through the small accessor helpers. Each overload deletes
 * the audio file in its finally block, so the file is gone after every return or exception.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.evvotor.learnielts.data.model.GenerateUploadUrlResponse
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * Only reports text: the plan id is fixed at 0, and nothing is graded.
 */
private suspend fun submitRecording(
    authViewModel: AuthViewModel,
    file: File,
    currentWord: String,
    loadingStatusState: MutableState<String?>,
    recognizedTextState: MutableState<String>
) {
    // Cleared in finally, so every early return still resets the status to null.
    setLoadingStatus(loadingStatusState, "上传识别中...")
    try {
        val uploadData = authViewModel.generateUploadUrl(file.name)
        if (uploadData == null) {
            setRecognizedText(recognizedTextState, "获取上传授权失败")
            return
        }
        val uploadSuccess = withContext(Dispatchers.IO) { uploadSuccess(file, uploadData) }
        if (!uploadSuccess) {
            setRecognizedText(recognizedTextState, "上传失败")
            return
        }

        val recognized = authViewModel.recognizeSpeechTransient(
            uploadData.object_key,
            currentWord,
            0
        )
        // A null response and a null recognized_text both show the same failure message.
        setRecognizedText(recognizedTextState, recognized?.recognized_text ?: "识别失败")
    } catch (e: Exception) {
        setRecognizedText(recognizedTextState, "错误: ${e.message}")
    } finally {
        file.delete()
        setLoadingStatus(loadingStatusState, null)
    }
}

/**
 * Grading overload. A correct answer reveals the word, resets the failure counter, clears
 * failedAttempts and appends a Quad. A wrong answer increments the counter. currentIndex is only
 * read here.
 */
internal suspend fun submitRecording(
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
    // The word and definition are captured before the upload, so the stored result matches the
    // question shown at submission. A null extraction becomes "".
    val safeWord = questions[getCurrentIndex(currentIndex)].first
    val transientSafeDef = ChineseDefinitionExtractor.extract(
        viewModel.getDefinition(safeWord)
    ) ?: ""
    try {
        // A null plan id is sent as 0.
        val safePlanIdValue = planId ?: 0

        val uploadResponse = authViewModel.generateUploadUrl(audioFile.name)
        if (uploadResponse == null) {
            // Unlike the other overload, failure messages stay in loadingStatus. The status is
            // cleared only once recognition returns.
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
        setLoadingStatus(loadingStatus, null)

        // A missing response counts as a wrong answer, so it also reaches the counter increment
        // below.
        if (recognitionResponse == null) {
            setRecognizedText(recognizedText, "识别失败")
            setIsCurrentAnswerCorrect(isCurrentAnswerCorrect, false)
            failedAttempts.add("API Error/No Response")
        } else {
            setRecognizedText(recognizedText, recognitionResponse.recognized_text ?: "")
            // Compare ignoring whitespace, hyphens and case; otherwise ask whether the words are homophones
            val clean = getRecognizedText(recognizedText)!!.replace(Regex("[\\s-]"), "").lowercase()
            val targ = safeWord.replace(Regex("[\\s-]"), "").lowercase()

            // For example, spoken "Ice cream" and target "ice-cream" both normalise to "icecream"
            // and match without the homophone lookup. The lookup runs only for non-blank text.
            var isSimilar = clean == targ
            if (!isSimilar) {
                if (!getRecognizedText(recognizedText).isNullOrBlank()) {
                    val spoken = getRecognizedText(recognizedText)!!
                    isSimilar = viewModel.checkIfHomophones(spoken, safeWord)
                }
            }

            setIsCurrentAnswerCorrect(isCurrentAnswerCorrect, isSimilar)
            // Keeps the raw spoken text, or a marker when nothing was heard.
            if (getIsCurrentAnswerCorrect(isCurrentAnswerCorrect) != true) {
                if (!getRecognizedText(recognizedText).isNullOrBlank()) {
                    failedAttempts.add(getRecognizedText(recognizedText)!!)
                } else {
                    failedAttempts.add("[No Sound]")
                }
            }
        }

        // This is read back after both branches, so it covers the null-response path as well.
        if (getIsCurrentAnswerCorrect(isCurrentAnswerCorrect) == true) {
            setIsWordRevealed(isWordRevealed, true)
            setConsecutiveFailureCount(consecutiveFailureCount, 0)

            failedAttempts.clear()

            results.add(Quad(safeWord, transientSafeDef, getRecognizedText(recognizedText) ?: "", true))
        } else {
            setConsecutiveFailureCount(
                consecutiveFailureCount,
                getConsecutiveFailureCount(consecutiveFailureCount) + 1
            )
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not shown as an error message. The file is still
        // deleted.
        throw e
    } catch (e: Exception) {
        setLoadingStatus(loadingStatus, "错误: ${e.message}")
    } finally {
        audioFile.delete()
    }
}

// 录音以签名地址 PUT 上传（OSS），仅 2xx 算上传成功；在 IO 线程调用
internal fun uploadSuccess(file: File, upload: GenerateUploadUrlResponse): Boolean {
    val request = Request.Builder()
        .url(upload.upload_url)
        .put(file.asRequestBody("audio/wav".toMediaTypeOrNull()))
        .build()
    // execute() blocks until a response arrives. use closes the response. Network exceptions
    // propagate to the callers' catch blocks. A new client is built on every call.
    return OkHttpClient().newCall(request).execute().use { it.isSuccessful }
}

// 读词填空的界面状态读写
internal fun setLoadingStatus(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * The type parameter lets one setter serve both MutableState<String> and MutableState<String?>.
 */
internal fun <T : String?> setRecognizedText(state: MutableState<T>, value: T) { state.value = value }
internal fun getRecognizedText(state: MutableState<String?>): String? = state.value
internal fun setIsCurrentAnswerCorrect(state: MutableState<Boolean?>, value: Boolean) { state.value = value }
internal fun getIsCurrentAnswerCorrect(state: MutableState<Boolean?>): Boolean? = state.value
internal fun setIsWordRevealed(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConsecutiveFailureCount(state: MutableIntState, value: Int) { state.intValue = value }
internal fun getConsecutiveFailureCount(state: MutableIntState): Int = state.intValue
internal fun getCurrentIndex(state: MutableIntState): Int = state.intValue
