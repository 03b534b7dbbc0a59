package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// When the drag ends, open the row fully (half its width) if it was dragged
// past a quarter of the width, otherwise close it.
private suspend fun settleRowOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    rowWidth: MutableState<Int>
) {
    // Threshold is a quarter of the width; e.g. width 400 opens past offset 100. A width of 0
    // always closes.
    if (offsetX.value > rowWidth.value / 4f) {
        offsetX.animateTo(rowWidth.value / 2f)
    } else {
        // Anything at or below the threshold snaps back shut.
        offsetX.animateTo(0f)
    }
}
