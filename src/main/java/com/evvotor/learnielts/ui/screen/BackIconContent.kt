/*
 * Wraps a back-navigation callback in an object that, when invoked, draws a Compose back-arrow
 * icon button, so an instance can be called like a composable function.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/** Navigation icon content: back IconButton that invokes onBack. */
internal class BackIconContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and "Back" is the label
            // accessibility services read out.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back"
            )
        }
    }
}
