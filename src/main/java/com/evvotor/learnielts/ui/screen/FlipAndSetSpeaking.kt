/*
 * Puts a card into speaking practice by writing to MutableState objects that the calling screen
 * owns.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Suspend函数：若不在正面则先flip，再设置SPEAKING
 */
internal suspend fun flipAndSetSpeaking(
    flipController: com.wajahatkarim.flippable.FlippableController,
    isFront: MutableState<Boolean>,
    cardMode: MutableState<CardMode>,
    showPracticeMenu: MutableState<Boolean>
) {
    if (!isFront.value) {
        flipController.flip()
        isFront.value = true
        // The mode switch waits out this 500 ms pause, so the front face is shown first.
        delay(500L)
    }
    cardMode.value = CardMode.SPEAKING
    showPracticeMenu.value = false
}
