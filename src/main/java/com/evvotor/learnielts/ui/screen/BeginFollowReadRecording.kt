package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState

import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.FollowReadViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Starts a follow-read push-to-talk session: starts realtime recognition via [model],
 * and if that succeeds, switches the UI into recording mode and begins streaming audio chunks
 * through [FollowReadViewModel.sendAudioData].
 */
internal suspend fun CoroutineScope.beginFollowReadRecording(
    model: FollowReadViewModel,
    recorder: AudioRecorder,
    isRecording: MutableState<Boolean>
) {
    // If this returns false, nothing changes: isRecording keeps its value and no audio is
    // streamed.
    if (model.startRealtimeRecognition()) {
        isRecording.value = true
        // The callback's second argument is ignored; every chunk goes straight to the model.
        recorder.startStreaming(this) { audioData, _ ->
            model.sendAudioData(audioData)
        }
    }
}
