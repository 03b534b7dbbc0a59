/*
 * Shows a fixed snackbar message; suspends until it is dismissed or replaced.
 */
package com.evvotor.learnielts

import androidx.compose.material3.SnackbarHostState

/**
 * The returned SnackbarResult is discarded, so any action press is ignored.
 */
suspend fun showNoNewWordsSnackbar(state: SnackbarHostState) {
    state.showSnackbar("今天没有可学的新单词了！")
}
