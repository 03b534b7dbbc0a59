package com.evvotor.learnielts

import androidx.compose.material3.SnackbarHostState

// English: show a snackbar telling that the current test was exited.
suspend fun closeSnackbar116(snackbarHostState: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out, blocking the caller.
    snackbarHostState.showSnackbar(
        message = "已退出当前测试"
    )
}
