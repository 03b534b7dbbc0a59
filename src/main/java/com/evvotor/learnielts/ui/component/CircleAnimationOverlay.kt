/*
 * Draws a green arc that sweeps from 0 to a full circle over two seconds and then calls
 * onFinished. While visible is false nothing is composed, so the next visible pass starts a fresh
 * Animatable at 0.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// ================= 圈圈动画（App内置提示） =================

@Composable
fun CircleAnimationOverlay(
    visible: Boolean,
    onFinished: () -> Unit
) {
    if (!visible) return

    val sweepState = remember { Animatable(0f) }

    // Keyed on Unit, the animation starts once per entry into composition and is not restarted by
    // recomposition; onFinished runs only after the sweep completes.
    LaunchedEffect(Unit) {
        sweepState.animateTo(
            targetValue = 360f,
            animationSpec = tween(durationMillis = 2000)
        )
        onFinished()
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        val strokeWidth = 8.dp.toPx()

        val diameter = size.minDimension - strokeWidth * 2  // 直径留出描边宽度
        // On a 400×600 px canvas with a 24 px stroke, the diameter is 352 and topLeft is (24,
        // 124), which centres the circle; -90° starts the sweep at twelve o'clock.
        drawArc(
            color = Color.Green.copy(alpha = 0.8f),
            startAngle = -90f,
            sweepAngle = sweepState.value,
            useCenter = false,
            topLeft = Offset(
                (size.width - diameter) / 2,
                (size.height - diameter) / 2
            ),
            size = Size(diameter, diameter),
            style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
        )
    }
}
