// Replaces com.wajahatkarim:flippable (a Compose flip-card library not served by any registry
// here), written from its callers: Flippable, FlippableController and rememberFlipController.
package com.wajahatkarim.flippable

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val FLIP_DURATION_MS = 400

/**
 * Turns a Flippable card: rotationY 0 shows the front, 180 the back. flipToFront/flipToBack
 * suspend until the turn has finished; flip() turns to the other side without waiting.
 */
class FlippableController internal constructor(private val scope: CoroutineScope) {
    internal val rotation = Animatable(0f)

    fun flip() {
        scope.launch { if (rotation.targetValue < 90f) flipToBack() else flipToFront() }
    }

    suspend fun flipToFront() {
        rotation.animateTo(0f, tween(FLIP_DURATION_MS))
    }

    suspend fun flipToBack() {
        rotation.animateTo(180f, tween(FLIP_DURATION_MS))
    }
}

@Composable
fun rememberFlipController(): FlippableController {
    val scope = rememberCoroutineScope()
    return remember { FlippableController(scope) }
}

/**
 * Shows frontSide until the card has turned past 90 degrees, then backSide, which turns on from
 * edge-on (-90) to flat. With flipOnTouch a tap on the card flips it.
 */
@Composable
fun Flippable(
    frontSide: @Composable () -> Unit,
    backSide: @Composable () -> Unit,
    flipController: FlippableController,
    modifier: Modifier = Modifier,
    flipOnTouch: Boolean = true
) {
    val angle = flipController.rotation.value
    Box(
        modifier = modifier
            .then(if (flipOnTouch) Modifier.clickable { flipController.flip() } else Modifier)
    ) {
        // Each face turns in its own layer; the back starts edge-on at 90 degrees and ends flat.
        val faceAngle = if (angle <= 90f) angle else angle - 180f
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                rotationY = faceAngle
                cameraDistance = 12f * density
            }
        ) {
            if (angle <= 90f) frontSide() else backSide()
        }
    }
}
