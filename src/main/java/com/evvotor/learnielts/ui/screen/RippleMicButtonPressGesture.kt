package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal class RippleMicButtonPressGesture(
    private val onLongPressStart: () -> Unit,
    private val onLongPressEnd: () -> Unit,
) : suspend PressGestureScope.(Offset) -> Unit {
    // Signals the start on press and the end once the pointer is released or the press is cancelled.
    override suspend fun invoke(scope: PressGestureScope, offset: Offset) {
        onLongPressStart()
        // The result of tryAwaitRelease is ignored, so onLongPressEnd runs on release and on
        // cancellation alike, and every start gets its end.
        scope.tryAwaitRelease()
        onLongPressEnd()
    }
}
