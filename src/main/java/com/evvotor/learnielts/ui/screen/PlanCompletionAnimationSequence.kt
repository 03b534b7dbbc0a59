/*
 * Moves the plan-completion animation through three states using a setter, suspending 11 s and
 * then 3 s between them.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun playPlanCompletionSequence(animationState: MutableState<AnimationState>) =
    animationCompletionStep { animationState.value = it }

// 星星动画开始后的各阶段：星星、标题、正文滚动
suspend fun animationCompletionStep(animationStateSetter: (AnimationState) -> Unit) {
    animationStateSetter(AnimationState.STAR_ANIMATING)

    // Cancelling the caller's coroutine during either delay leaves the state at its last stage.
    delay(11_000L)
    animationStateSetter(AnimationState.TITLE_APPEARING)

    delay(3000L)
    animationStateSetter(AnimationState.SUBTITLE_AND_BODY_SCROLLING)
}
