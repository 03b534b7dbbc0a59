/*
 * Shows a fixed snackbar message; suspends until it is dismissed or replaced.
 */
package com.evvotor.learnielts

import androidx.compose.material3.SnackbarHostState

/**
 * The returned SnackbarResult is discarded, so any action press is ignored.
 */
suspend fun showTestExitedSnackbarSecond(state: SnackbarHostState) {
    state.showSnackbar("已退出当前测试")
}
