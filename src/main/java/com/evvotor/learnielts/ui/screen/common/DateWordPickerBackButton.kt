/*
 * Wraps a click callback in an icon button, rendered by invoking the instance as a composable.
 */
package com.evvotor.learnielts.ui.screen.common

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

private class DateWordPickerBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {}
    }
}
