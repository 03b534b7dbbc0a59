/*
 * Renders a translation exercise: the section's directions, a scrollable source passage with each
 * question's target phrase underlined and bolded, and one text field per question. Typed answers
 * live in a map that survives recreation and is keyed by question number. Each edit is written to
 * that map and then passed to the caller through onAnswerChanged. The underline pass and the list
 * of fields both walk the questions in list order.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.Section

@Composable
fun NpeeTranslationScreen(
    section: Section,
    onAnswerChanged: (Int, String) -> Unit
) {
    // Answers typed so far, keyed by question number
    val answers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() }

    // Null source text or questions fall back to empty, so the screen still renders, with no
    // underlines and no fields.
    val sourceText = section.sourceText ?: ""
    val questions = section.questions ?: emptyList()

    // Format text to underline the target spans
    val annotatedString = buildAnnotatedString {
        // End of the last matched target. Each search starts here, so targets must appear in the
        // source in question order. For example, with source "ab cd ab" and targets "cd" then
        // "ab", "cd" is found at 3, the cursor moves to 5, and "ab" matches at 6, not 0.
        var currentIndex = 0
        for (question in questions) {
            // A question without a target is skipped and leaves the cursor unchanged.
            val target = question.textToTranslate ?: continue
            val startIndex = sourceText.indexOf(target, currentIndex)
            // A target that isn't found after the cursor is not underlined. Its text, if present
            // later, is appended plain with the rest of the passage.
            if (startIndex != -1) {
                // Append text before the target
                append(sourceText.substring(currentIndex, startIndex))

                // Append target with underline styling
                withStyle(
                    SpanStyle(
                        textDecoration = TextDecoration.Underline,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary
                    )
                ) {
                    append(target)
                }

                // Moves past the target so the next search and the final tail append begin after
                // it. An empty target matches at the cursor and leaves it where it was.
                currentIndex = startIndex + target.length
            }
        }
        // Append remaining unmatched text
        append(sourceText.substring(currentIndex))
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = section.directions ?: "",
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        
        // Source text panel with the translation targets underlined
        Text("Source Text", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 400.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
        ) {
            Text(
                text = annotatedString,
                style = MaterialTheme.typography.bodyLarge
            )
        }
        
        // Padding on an empty Spacer acts as a 24dp vertical gap between the two panels.
        Spacer(modifier = Modifier.padding(bottom = 24.dp))

        // Translation Panel
        Text("Your Translation", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 400.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
        ) {
            // A label and field are drawn for every question, including ones whose target was
            // never underlined.
            questions.forEach { question ->
                val qNum = question.questionNumber
                Text("($qNum)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                
                // Answers live in this screen's saved map, so a field starts empty until typed in
                // and keeps its text when the part scrolls out of the list and back.
                val answerState = answers[qNum] ?: ""
                // Remembered per question number and callback, so the lambda is rebuilt only when
                // either changes. Storing into the map first lets the field show the new text on
                // the next recomposition.
                val updateAnswer = remember(qNum, onAnswerChanged) { { txt: String ->
                    answers[qNum] = txt
                    onAnswerChanged(qNum, txt)
                } }
                
                // Height is applied before padding, so the 16dp bottom padding sits inside the
                // 100dp box and leaves the field 84dp tall.
                OutlinedTextField(
                    value = answerState,
                    onValueChange = updateAnswer,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp)
                        .padding(bottom = 16.dp),
                    label = { Text("Translate this sentence...") }
                )
            }
        }
    }
}
