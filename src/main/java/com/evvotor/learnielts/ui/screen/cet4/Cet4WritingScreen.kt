/*
 * Shows the writing directions and every question prompt above an essay field, whose every edit is
 * kept locally and reported in full through onAnswerChange.
 */
package com.evvotor.learnielts.ui.screen.cet4

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Part

/**
 * 写作：题目要求 + 作文输入框；每次修改都通过 onAnswerChange 交出全文。
 */
@Composable
fun Cet4WritingScreen(part: Part, onAnswerChange: (String) -> Unit) {
    // Kept through recreation by rememberSaveable, and it starts empty rather than from any answer
    // held by the caller.
    var essay by rememberSaveable { mutableStateOf("") }
    Column {
        Text(text = part.directions, style = MaterialTheme.typography.bodyMedium)
        // Every question's text is listed in order, and questions with null text are skipped.
        part.questions?.forEach { question ->
            question.questionText?.let { Text(it, modifier = Modifier.padding(top = 8.dp)) }
        }
        OutlinedTextField(
            value = essay,
            onValueChange = {
                essay = it
                onAnswerChange(it)
            },
            label = { Text("作文") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp).padding(top = 12.dp)
        )
    }
}
