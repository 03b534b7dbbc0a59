/*
 * Draws a back-arrow icon button that calls the supplied onBack callback when tapped.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun MyWordcollectionBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        // Accessibility services read this description aloud.
        Icon(Icons.Default.ArrowBack, contentDescription = "Back")
    }
}
