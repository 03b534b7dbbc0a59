/*
 * Shows the translation directions and the source text, plus a field whose every edit is kept
 * locally and reported in full through onAnswerChange.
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
 * 翻译：待译原文（sourceText，或题目里的 textToTranslate）+ 译文输入框。
 */
@Composable
fun Cet4TranslationScreen(part: Part, onAnswerChange: (String) -> Unit) {
    // rememberSaveable keeps the draft across activity recreation. It always starts empty and is
    // never filled from an answer the caller already holds.
    var translation by rememberSaveable { mutableStateOf("") }
    Column {
        Text(text = part.directions, style = MaterialTheme.typography.bodyMedium)
        // sourceText wins when present. Otherwise the first question with a non-null
        // textToTranslate supplies the text, and if there is none, no source text is shown.
        val source = part.sourceText ?: part.questions?.firstNotNullOfOrNull { it.textToTranslate }
        source?.let { Text(it, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyLarge) }
        OutlinedTextField(
            value = translation,
            onValueChange = {
                translation = it
                onAnswerChange(it)
            },
            label = { Text("译文") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(top = 12.dp)
        )
    }
}
