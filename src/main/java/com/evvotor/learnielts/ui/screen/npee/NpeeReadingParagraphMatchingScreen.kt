/*
 * Shows a matching section: directions, passage, the labelled options and one dropdown per
 * question. Answers live in a saveable state map keyed by question number. Picking a label writes
 * it to that map and reports it through onAnswerChanged. Each row has its own remembered
 * open/closed flag.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Section

/**
 * 新题型（匹配）：先列出可选项 [A]..[G]，每题用下拉框从选项字母中选一个；同一字母可被多题选中。
 */
@Composable
fun NpeeReadingParagraphMatchingScreen(
    section: Section,
    onAnswerChanged: (questionId: Int, answer: String) -> Unit
) {
    // On save the map is flattened into a list of key/value pairs, and toMutableStateMap rebuilds
    // a snapshot map on restore, so chosen labels survive recreation.
    val answers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() }
    // With no options, each question's menu opens with no items.
    val labels = section.options?.map { it.label } ?: emptyList()

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(section.directions ?: "", style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic))
        section.passage?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
        section.options?.forEach { option ->
            Text("[${option.label}] ${option.content}", style = MaterialTheme.typography.bodyMedium)
        }
        // With no questions, only the directions, passage and options are shown.
        section.questions?.forEach { question ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${question.questionNumber}. ${question.statement ?: ""}", modifier = Modifier.weight(1f).padding(end = 8.dp))
                // Remembered by position inside the loop and not saved, so a menu closes after
                // recreation.
                var isExpanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = isExpanded, onExpandedChange = { isExpanded = it }, modifier = Modifier.width(72.dp)) {
                    // The field is read-only and shows the stored label or blank. Changes come
                    // only from the menu items below.
                    OutlinedTextField(
                        value = answers[question.questionNumber] ?: "",
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor(),
                        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                    )
                    // ExposedDropdownMenu is resolved inside ExposedDropdownMenuBox's scope, and
                    // closes when dismissed by an outside tap.
                    ExposedDropdownMenu(expanded = isExpanded, onDismissRequest = { isExpanded = false }) {
                        // Every label is offered to every question, and picking the same label
                        // again rewrites it and reports it again.
                        labels.forEach { label ->
                            DropdownMenuItem(
                                text = { Text("[$label]") },
                                onClick = {
                                    answers[question.questionNumber] = label
                                    onAnswerChanged(question.questionNumber, label)
                                    isExpanded = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }
}
