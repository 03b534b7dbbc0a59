/*
 * Shows CET-4 listening question groups as radio-button lists and reports each choice to the
 * caller. For every group it prints the description, then each question's number and its lettered
 * options. Tapping an option stores its label in saveable per-question state and calls
 * onAnswerChanged with the question number and that label. Which option is shown as picked comes
 * only from this local state, never from values passed in.
 */
package com.evvotor.learnielts.ui.screen.cet4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.QuestionGroup

/**
 * onAnswerChanged fires on every tap, including a repeat tap on the option already selected.
 */
@Composable
fun Cet4ListeningScreen(
    groups: List<QuestionGroup>,
    onAnswerChanged: (Int, String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        groups.forEach { group ->
            Text(
                text = group.groupDescription,
                style = MaterialTheme.typography.bodySmall
            )

            // Each question's saved selection is tied to its position in this loop, so it stays
            // with the same question only while groups keep their order and size.
            group.questions.forEach { question ->
                // Selected option label, kept per question
                var selected by rememberSaveable { mutableStateOf<String?>(null) }

                Column(modifier = Modifier.padding(start = 8.dp, top = 8.dp)) {
                    Text(
                        text = "${question.questionNumber}.",
                        style = MaterialTheme.typography.titleMedium
                    )

                    // When options is null, only the question number is shown and nothing can be
                    // chosen.
                    question.options?.forEach { option ->
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected == option.label,
                                    onClick = {
                                        selected = option.label
                                        onAnswerChanged(question.questionNumber, option.label)
                                    }
                                )
                                .padding(vertical = 2.dp)
                        ) {
                            val isSelected = selected == option.label
                            // Its onClick repeats the row's, so tapping the button or anywhere
                            // else on the row has the same effect.
                            RadioButton(
                                selected = isSelected,
                                onClick = {
                                    selected = option.label
                                    onAnswerChanged(question.questionNumber, option.label)
                                }
                            )

                            // For example, label "A" with text "on Monday" displays "A) on
                            // Monday".
                            Text(
                                text = "${option.label}) ${option.text}",
                                modifier = Modifier.padding(start = 8.dp),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
        }
    }
}
