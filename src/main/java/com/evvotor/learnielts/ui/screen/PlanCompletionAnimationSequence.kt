package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun playPlanCompletionSequence(animationState: MutableState<AnimationState>) {
    animationState.value = AnimationState.STAR_ANIMATING

    // Title appears 11 seconds after the star starts, and the scrolling stage follows 3 seconds
    // later, 14 seconds in all.
    delay(11_000L)
    animationState.value = AnimationState.TITLE_APPEARING

    delay(3000L)
    animationState.value = AnimationState.SUBTITLE_AND_BODY_SCROLLING
}
