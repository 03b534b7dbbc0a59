/*
 * Ends a swipe by triggering deletion when the card was dragged past a third of its width, then
 * animating it back to rest.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.input.pointer.PointerInputScope

private class WordCollectionCardSettle(private val offsetX: Animatable<Float, AnimationVector1D>, private val scope: PointerInputScope, private val onDelete: () -> Unit) {
  suspend operator fun invoke() {
    // A width of 300 gives -100, so an offset of -150 deletes while -80 does not.
    val threshold = -scope.size.width / 3f
    if (offsetX.value < threshold) {
      onDelete()
      }
    // Animate back to the resting position
    offsetX.animateTo(
        targetValue = 0f,
        animationSpec = tween(durationMillis = 300)
        )
    }
}
