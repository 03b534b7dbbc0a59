/*
 * Applies one horizontal drag step to a card's offset and snaps it there without animation.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputScope

private class WordCollectionCardDrag(private val offsetX: Animatable<Float, AnimationVector1D>, private val dragAmount: Float, private val scope: PointerInputScope) {
  suspend operator fun invoke() {
    // The offset is clamped to [-width, 0], so with width 300, an offset of -250 and a drag of
    // -100 give -300.
    val newOffset = (offsetX.value + dragAmount).coerceIn(-scope.size.width.toFloat(), 0f)
    offsetX.snapTo(newOffset)
    }
}
