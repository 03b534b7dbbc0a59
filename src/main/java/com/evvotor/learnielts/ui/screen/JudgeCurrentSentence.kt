package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.evvotor.learnielts.utils.AIWritingJudge

// Sends the user's typed sentence to the AI judge and records the feedback
// + marks the word complete.
private suspend fun judgeCurrentSentence(
    tokenState: State<String?>,
    completedWords: MutableState<Set<String>>,
    selectedWord: MutableState<String>,
    sentenceInput: MutableState<String>,
    aiFeedback: MutableState<String?>
) {
    val token = tokenState.value
    // Without a token the judge is never called and the word stays incomplete.
    if (token == null) {
        aiFeedback.value = "❌ 错误：用户未登录，无法审核。"
        return
    }
    val result = AIWritingJudge.judgeSentence(
        selectedWord.value,
        sentenceInput.value,
        token
    )
    // The word counts as complete whatever the feedback says.
    aiFeedback.value = result
    // Set addition ignores a word already completed, so repeats add nothing.
    completedWords.value = completedWords.value + selectedWord.value
}
