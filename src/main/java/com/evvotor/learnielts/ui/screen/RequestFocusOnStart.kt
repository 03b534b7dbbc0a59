/*
 * Suspending helper that asks the given focus requester for focus.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.ui.focus.FocusRequester

private suspend fun requestFocusOnStart(focusRequester: FocusRequester) {
    focusRequester.requestFocus()
}
