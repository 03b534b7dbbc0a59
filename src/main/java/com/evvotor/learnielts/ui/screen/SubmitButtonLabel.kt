/*
 * Supplies the white bold label for the submit button; as a RowScope extension it can only be
 * called inside Row-scoped content such as a button's.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.SubmitButtonLabel(
    showFeedback: MutableState<Boolean>,
    isLastAnswerCorrect: MutableState<Boolean>
) {
    // While showFeedback is false, the label reads submit whatever isLastAnswerCorrect holds; once
    // it is true, it shows a check or a cross.
    Text(
        text = if (showFeedback.value) {
            if (isLastAnswerCorrect.value) "✔" else "✘"
        } else "提交",
        style = TextStyle(
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    )
}
