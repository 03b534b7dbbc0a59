/*
 * Moves a swipeable row by each drag delta, clamping its offset between closed (0) and half the
 * row width.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

// Drag the row horizontally, keeping the offset within [0, width/2].
private suspend fun dragRowOffset(
    offsetX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    rowWidth: MutableState<Int>
) {
    // With width 400, offset 150 and drag +80, the sum 230 is clamped to 200.
    val newOffset = (offsetX.value + dragAmount).coerceIn(0f, rowWidth.value / 2f)
    // snapTo sets the value at once, so the row tracks the finger without an animation.
    offsetX.snapTo(newOffset)
}
