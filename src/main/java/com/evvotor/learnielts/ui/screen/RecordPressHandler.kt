/*
 * Runs push-to-talk for one press. It pauses playback and requests microphone permission if it is
 * missing. With permission, it starts streaming recording in a separate coroutine, waits for
 * release, then stops recording and live recognition. isRecording is shared with the launched
 * stream and is cleared before the recorder stops.
 */
package com.evvotor.learnielts.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.core.content.ContextCompat
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.FollowReadViewModel
import com.evvotor.learnielts.viewmodel.ListenViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 处理实时录音按压的类
 */
internal class RecordPressHandler(
    private val listenViewModel: ListenViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val audioRecorder: AudioRecorder,
    private val followReadViewModel: FollowReadViewModel,
    private val isRecording: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        // Playback is paused even when permission is missing and the handler returns early.
        listenViewModel.pausePlayback()
        
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasPermission) {
            permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            // Without permission this press records nothing, so the user must press again after
            // granting it.
            return
        }
        
        // The recording is launched rather than awaited, so this handler reaches tryAwaitRelease
        // while recording runs.
        coroutineScope.launch {
            startRecordingStream(
                followReadViewModel = followReadViewModel,
                audioRecorder = audioRecorder,
                isRecording = isRecording
            )
        }
        
        // Suspends until the finger lifts or the press is cancelled, and both outcomes lead to the
        // stop steps below.
        scope.tryAwaitRelease()
        
        // 停止录音和实时识别
        isRecording.value = false
        audioRecorder.stopStreaming()
        followReadViewModel.stopRealtimeRecognition()
    }
}
