package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.viewmodel.AuthViewModel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs upload then recognition for one recording and reports the outcome only through the two
 * states. The file is always deleted and the loading status always cleared, whatever the result.
 */
private suspend fun submitRecording(
    authViewModel: AuthViewModel,
    file: File,
    currentWord: String,
    loadingStatusState: MutableState<String?>,
    recognizedTextState: MutableState<String>
) {
    setLoadingStatus(loadingStatusState, "上传识别中...")
    try {
        val uploadData = authViewModel.generateUploadUrl(file.name)
        if (uploadData == null) {
            setRecognizedText(recognizedTextState, "获取上传授权失败")
            return
        }
        // The upload runs on the IO dispatcher so the caller's thread is not blocked.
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
        setRecognizedText(recognizedTextState, recognized?.recognized_text ?: "识别失败")
    } catch (e: Exception) {
        setRecognizedText(recognizedTextState, "错误: ${e.message}")
    } finally {
        // Deletion also runs after an early return or an exception.
        file.delete()
        setLoadingStatus(loadingStatusState, null)
    }
}
