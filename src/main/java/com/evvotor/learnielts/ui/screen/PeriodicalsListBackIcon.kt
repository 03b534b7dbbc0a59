/*
 * Wraps a back callback in a composable arrow icon button, so the object can be built once and
 * rendered wherever a navigation icon slot expects a composable.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class PeriodicalsListBackIcon(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // onBack is passed straight through and runs on every tap.
        IconButton(onClick = onBack) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = "返回",
                tint = ScreenTextColor,
            )
        }
    }
}
