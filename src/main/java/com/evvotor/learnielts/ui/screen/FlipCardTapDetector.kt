/*
 * Sets up gestures for a flip card: a tap flips it, and a press held through two 2-second windows
 * marks the word familiar and drops it from the shown list. The caller owns the shared state:
 * isFlipping blocks taps for 500 ms after a flip, a flip clears isFront and expanded, and
 * showCircleAnimation is on only during the second window.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputScope

import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.wajahatkarim.flippable.FlippableController

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Detects taps on the flip card: a tap flips the card, while holding it
 * for two consecutive 2-second periods marks the word as familiar.
 */
suspend fun PointerInputScope.detectFlipCardTaps(
    authViewModel: AuthViewModel,
    word: String,
    plan: PlanInfo?,
    displayWords: SnapshotStateList<String>,
    showCircleAnimation: MutableState<Boolean>,
    flipController: FlippableController,
    coroutineScope: CoroutineScope,
    isFlipping: MutableState<Boolean>,
    isFront: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) {
    detectTapGestures(
        onPress = { pressOffset ->
            val pressStartTime = System.currentTimeMillis()
            var isLongPress = false

            try {
                // null means the press was still held when the timeout expired
                val release1 = withTimeoutOrNull(2000L) {
                    awaitRelease()
                    false
                }

                // Null here means the finger stayed down the full 2000 ms; an earlier release
                // gives false and the hold does nothing.
                if (release1 == null) {
                    showCircleAnimation.value = true
                    // A second full window, so marking needs about 4 seconds of continuous
                    // holding.
                    val release2 = withTimeoutOrNull(2000L) {
                        awaitRelease()
                        false
                    }
                    if (release2 == null) {
                        // The plan name is passed as null when no plan is given.
                        authViewModel.markWordAsFamiliar(word, plan?.planName)
                        displayWords.remove(word)
                    }
                }
            } catch (e: TimeoutCancellationException) {
                if (!isLongPress) {
                    authViewModel.markWordAsFamiliar(word, plan?.planName)
                    displayWords.remove(word)
                }
            } finally {
                // Runs on every exit, cancellation included, so the circle never stays shown after
                // the press ends.
                showCircleAnimation.value = false
            }
        },
        onTap = {
            if (!isFlipping.value) {
                // Set before flipping so that taps in the next 500 ms are ignored.
                isFlipping.value = true
                flipController.flip()
                isFront.value = false
                expanded.value = false
                coroutineScope.launch { delay(500); isFlipping.value = false }
            }
        }
    )
}
