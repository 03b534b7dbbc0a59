/*
 * Runs one recitation session. A three-second countdown drives the countdown state, then the
 * screen enters immersive mode, progress is reset only when starting from the beginning, the
 * transcript state is cleared and realtime recognition starts. Microphone buffers stream to the
 * view model until the recorder's streaming job ends, and the elapsed time is stored in
 * recordDuration.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.RecitationViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.startRecitationFlow(
    recitationViewModel: RecitationViewModel,
    audioRecorder: AudioRecorder,
    context: Context,
    countdown: MutableState<Int?>,
    isImmersiveReciting: MutableState<Boolean>,
    startMode: MutableState<RecitationStartMode>,
    accumulatedRecognizedText: MutableState<String>,
    subtitleLines: MutableState<List<String>>,
    recordDuration: MutableState<Long>
) {
    // 1. Countdown Timer (3, 2, 1)
    for (i in 3 downTo 1) {
        countdown.value = i
        delay(1000)
    }
    
    // 2. Enter immersive mode and start capture
    countdown.value = null
    isImmersiveReciting.value = true
    
    if (startMode.value == RecitationStartMode.FROM_BEGINNING) {
        recitationViewModel.resetRecitationProgress()
    }
    
    accumulatedRecognizedText.value = ""
    subtitleLines.value = listOf("")
    
    val startSuccess = recitationViewModel.startRealtimeRecognition()
    // If recognition cannot start, immersive mode is dropped and no audio is recorded.
    if (!startSuccess) {
        Toast.makeText(context, "识别服务启动失败", Toast.LENGTH_SHORT).show()
        isImmersiveReciting.value = false
        return
    }

    val startTime = System.currentTimeMillis()
    audioRecorder.startStreaming(this) { buffer, readSize ->
        recitationViewModel.sendAudioData(buffer)
    }
    // Suspends until streaming ends, so recordDuration covers the whole capture; a null job skips
    // the wait and gives a near-zero duration.
    audioRecorder.streamingJob?.join()
    recordDuration.value = System.currentTimeMillis() - startTime
}
