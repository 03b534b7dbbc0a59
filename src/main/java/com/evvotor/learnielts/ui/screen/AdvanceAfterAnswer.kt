/*
 * Records one answered test item and then clears the per-question state so the screen moves on to
 * the next item.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.delay

@Suppress("LongParameterList")
internal suspend fun advanceAfterAnswer(
    results: SnapshotStateList<Quad>,
    word: String,
    chinese: String,
    newInput: String,
    isCorrect: Boolean,
    selected: MutableState<String>,
    feedbackState: MutableState<TestFeedbackState>,
    currentIndex: MutableIntState,
    isAnswering: MutableState<Boolean>,
) {
    // Keep the feedback visible for a second before moving on.
    delay(1000)
    // The answer is stored before the index advances, so each result keeps the word and answer of
    // the item that was just shown.
    results.add(Quad(word, chinese, newInput, isCorrect))
    selected.value = ""
    feedbackState.value = TestFeedbackState.Idle
    // isAnswering is set last, after the selection and feedback have been reset.
    currentIndex.intValue++
    isAnswering.value = true
}
