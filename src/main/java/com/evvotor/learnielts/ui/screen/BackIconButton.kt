/*
 * Draws a back-arrow button that calls the caller's onBack lambda when tapped; being private, only
 * this file can use it.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Back icon button for reading footprint top bar. */
@Composable
private fun BackIconButton(onBack: () -> Unit) {
    // The auto-mirrored arrow points the other way in right-to-left layouts.
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }
}
