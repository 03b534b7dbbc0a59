/*
 * Installs tap detection on a pointer input scope. Its press callback is a RecordPressHandler
 * built from the same dependencies, so each press records until release. One handler is created
 * for each call to this detector, not for each press.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.FollowReadViewModel
import com.evvotor.learnielts.viewmodel.ListenViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * 处理实时录音点击的类
 */
internal class RecordTapDetector(
    private val listenViewModel: ListenViewModel,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val coroutineScope: CoroutineScope,
    private val audioRecorder: AudioRecorder,
    private val followReadViewModel: FollowReadViewModel,
    private val isRecording: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: PointerInputScope) {
        // Only onPress is supplied, so taps, double taps and long presses trigger no other
        // callbacks. The same handler instance serves every press while detection keeps running.
        scope.detectTapGestures(
            onPress = RecordPressHandler(
                listenViewModel,
                context,
                permissionLauncher,
                coroutineScope,
                audioRecorder,
                followReadViewModel,
                isRecording
            )::invoke
        )
    }
}
