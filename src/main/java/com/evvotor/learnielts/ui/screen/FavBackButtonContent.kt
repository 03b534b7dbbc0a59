/*
 * Draws the top-bar back arrow as an icon button whose only job is to call the onBack callback
 * passed in at construction.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 顶栏返回按钮
 */
private class FavBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke(
    ) {
        IconButton (onClick = onBack){
            // The auto-mirrored arrow flips direction in right-to-left layouts.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
