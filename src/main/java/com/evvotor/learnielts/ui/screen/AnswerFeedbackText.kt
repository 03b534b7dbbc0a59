/*
 * Shows the answer feedback as bold 18sp text. It extends AnimatedVisibilityScope, so it can only
 * be called inside AnimatedVisibility content.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink

@Composable
fun AnimatedVisibilityScope.AnswerFeedbackText(
    currentWord: String,
    isLastAnswerCorrect: MutableState<Boolean>,
) {
    // Both the text and its colour follow isLastAnswerCorrect.value: true gives the green success
    // message, and false gives the correct-answer label with currentWord in pink.
    Text(
        text = if (isLastAnswerCorrect.value) "回答正确!" else "正确答案: $currentWord",
        style = TextStyle(
            color = if (isLastAnswerCorrect.value) candyGreen else candyPink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    )
}
