/*
 * Shows a back-arrow icon button that calls onBack when tapped.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 返回按钮
 */
@Composable
internal fun WordFlashBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // The content description gives screen readers a text label for the icon.
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }
}
