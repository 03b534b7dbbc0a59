/*
 * Drives a flip-card session through state the caller owns: it restores the front face, steps the
 * index or calls a completion callback, then clears isFlipping.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.wajahatkarim.flippable.FlippableController
import kotlinx.coroutines.delay

/**
 * 若卡片不在正面则先翻回，再推进到下一张；已是最后一张时结束当前环节。
 */
suspend fun advanceFlipCard(
    flipController: FlippableController,
    displayWords: SnapshotStateList<String>,
    isNewWordSession: Boolean,
    onNewWordSessionComplete: () -> Unit,
    onReviewSessionComplete: () -> Unit,
    isFront: MutableState<Boolean>,
    currentIndex: MutableState<Int>,
    isFlipping: MutableState<Boolean>
) {
    if (!isFront.value) {
        flipController.flip()
        isFront.value = true
        // The pause lets the flip finish before the index changes.
        delay(500L)
    }
    // With three words, indexes 0 and 1 advance, index 2 ends the session, and an empty list ends
    // it at once.
    if (currentIndex.value < displayWords.size - 1) {
        currentIndex.value++
    } else {
        if (isNewWordSession) {
            Log.d("调试-FlipCard", "新词记忆卡环节完成，即将进入新词测试流程。")
            onNewWordSessionComplete()
        } else {
            Log.d("调试-FlipCard", "复习记忆卡环节完成，即将进入复习测试流程。")
            onReviewSessionComplete()
        }
    }
    isFlipping.value = false
}
