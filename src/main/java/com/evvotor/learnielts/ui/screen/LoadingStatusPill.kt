/*
 * Wraps StatusPill around the loading status and passes an empty string when the status is null.
 * Reading .value makes it recompose when the status changes.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoadingStatusPill(private val loadingStatus: MutableState<String?>) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        StatusPill(loadingStatus.value ?: "")
    }
}
