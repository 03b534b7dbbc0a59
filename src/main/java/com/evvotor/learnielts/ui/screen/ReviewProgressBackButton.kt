/*
 * Icon button that shows the filled back arrow and calls onBack on every click.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ReviewProgressBackButton(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // contentDescription gives screen readers a label for this icon.
            Icon(Icons.Filled.ArrowBack, contentDescription = "返回")
        }
    }
}
