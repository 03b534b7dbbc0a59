/*
 * Waits 1.5 seconds, then clears the typing result and input and returns the card to viewing mode.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun resetTypeState(
    typeResult: MutableState<TypeResult>,
    cardMode: MutableState<CardMode>,
    typeInput: MutableState<String>
) {
    delay(1500)
    typeResult.value = TypeResult.NONE
    cardMode.value = CardMode.VIEWING
    typeInput.value = ""
}
