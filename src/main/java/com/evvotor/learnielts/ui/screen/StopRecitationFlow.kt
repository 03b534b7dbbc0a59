/*
 * Keeps the immersive view up for 1.5 seconds after stopping, then leaves immersive mode.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun CoroutineScope.stopRecitationFlow(
    isImmersiveReciting: MutableState<Boolean>
) {
    delay(1500)
    isImmersiveReciting.value = false
}
