/*
 * Waits two seconds in a suspending call, then sets the shared card mode to VIEWING.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun resetCardModeAfterDelay(cardMode: MutableState<CardMode>) {
    delay(2000)
    cardMode.value = CardMode.VIEWING
}
