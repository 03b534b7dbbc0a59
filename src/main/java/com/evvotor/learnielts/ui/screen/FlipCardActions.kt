/*
 * Thin suspend wrappers for the flip-card screen. They forward card gestures and the typing reset
 * to other helpers, focus the spelling field, and switch the card back to viewing mode.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.wajahatkarim.flippable.FlippableController
import kotlinx.coroutines.CoroutineScope

/**
 * 翻牌卡片的手势：单击翻面，按住 2+2 秒标为熟词（见 detectFlipCardTaps）。
 */
suspend fun PointerInputScope.flipCardGestureHandler(
    authViewModel: AuthViewModel,
    word: String,
    plan: PlanInfo?,
    displayWords: SnapshotStateList<String>,
    showCircleAnimation: MutableState<Boolean>,
    flipController: FlippableController,
    scope: CoroutineScope,
    isFlipping: MutableState<Boolean>,
    isFront: MutableState<Boolean>,
    expanded: MutableState<Boolean>
) = detectFlipCardTaps(
    authViewModel, word, plan, displayWords, showCircleAnimation,
    flipController, scope, isFlipping, isFront, expanded
)

// 拼写结果显示片刻后回到查看模式并清空输入
internal suspend fun afterTypedWord(
    typeResult: MutableState<TypeResult>,
    cardMode: MutableState<CardMode>,
    typeInput: MutableState<String>
) = resetTypeState(typeResult, cardMode, typeInput)

// 拼写框出现时弹出键盘
suspend fun requestFocusOnLaunch(focusRequester: FocusRequester) {
    // FocusRequester.requestFocus throws if the requester is not yet attached to a composed node,
    // so this must run only after the field is in the composition.
    focusRequester.requestFocus()
}

// 朗读练习结束，回到查看模式
internal suspend fun returnToViewing(cardMode: MutableState<CardMode>) {
    // Writing the state value makes every reader of cardMode recompose into viewing mode.
    cardMode.value = CardMode.VIEWING
}
