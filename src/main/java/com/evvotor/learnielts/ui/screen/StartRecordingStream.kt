/*
 * A suspending CoroutineScope extension that forwards its three arguments to
 * beginFollowReadRecording and returns when that call returns.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.FollowReadViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 按下麦克风时开始跟读录音：启动实时识别并把麦克风音频流式送去，直到松手（stopStreaming）为止。
 */
internal suspend fun CoroutineScope.startRecordingStream(
    followReadViewModel: FollowReadViewModel,
    audioRecorder: AudioRecorder,
    isRecording: MutableState<Boolean>
) {
    beginFollowReadRecording(followReadViewModel, audioRecorder, isRecording)
}
