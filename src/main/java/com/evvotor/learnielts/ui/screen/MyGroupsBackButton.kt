/*
 * Composable back-arrow icon button, tinted with the accent color, that calls the stored onBack
 * callback on each click.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class MyGroupsBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // The callback is passed straight through, so the button keeps no state of its own.
        IconButton(onClick = this.onBack) {
            Icon(
                imageVector = Icons.Filled.ArrowBack,
                contentDescription = null,
                tint = savanaAccent,
            )
        }
    }
}
