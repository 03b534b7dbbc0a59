/*
 * Shows one reading passage followed by its multiple-choice questions and reports each pick to the
 * caller. The passage heading and text come first, then every question with a radio row per
 * option. A tap stores the chosen label in that question's saved state, which decides which radio
 * is checked, and passes the question number and label to onAnswerChanged. The screen keeps no
 * list of answers, so the caller must collect them from the callback.
 */
package com.evvotor.learnielts.ui.screen.cet4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.data.model.Option
import com.evvotor.learnielts.data.model.Question
import com.evvotor.learnielts.data.model.ReadingPassage

@Composable
fun Cet4ReadingMCQScreen(
    sectionId: String,
    passage: ReadingPassage,
    onAnswerChanged: (Int, String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = "Passage ${passage.passageId}", style = MaterialTheme.typography.titleLarge)
        Spacer(modifier = Modifier.height(8.dp))
        // Each single line break is doubled so the passage shows a blank line between paragraphs:
        // "A\nB" is drawn as "A\n\nB", and an existing blank line becomes two.
        Text(text = passage.content.replace("\n", "\n\n"), lineHeight = 24.sp, style = MaterialTheme.typography.bodyLarge)
        Spacer(modifier = Modifier.height(24.dp))

        // Each question's selection is remembered by its position in this loop, so reordering or
        // filtering the question list between recompositions can move a selection onto a different
        // question. The state is saved, so it comes back when the part scrolls out of the list and
        // back.
        passage.questions.forEach { question ->
            val selectedOption = rememberSaveable { mutableStateOf<String?>(null) }

            Text(
                text = "${question.questionNumber}. ${question.questionText}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(modifier = Modifier.height(8.dp))

            // A question whose options are null gets only its heading, with no choice rows, so it
            // can never report an answer.
            question.options?.forEach { option ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = (selectedOption.value == option.label),
                            onClick = {
                                selectedOption.value = option.label
                                onAnswerChanged(question.questionNumber, option.label)
                            }
                        )
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The row and the radio run the same handler, so a tap on the circle or on the
                    // text selects the option. Tapping the chosen option again calls
                    // onAnswerChanged again with the same label. Selection is matched by label, so
                    // options sharing a label are checked together.
                    RadioButton(
                        selected = (selectedOption.value == option.label),
                        onClick = {
                            selectedOption.value = option.label
                            onAnswerChanged(question.questionNumber, option.label)
                        }
                    )
                    // An option labelled B with text "Paris" shows as "B) Paris" to the right of
                    // its radio.
                    Text(text = "${option.label}) ${option.text}", modifier = Modifier.padding(start = 8.dp), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
