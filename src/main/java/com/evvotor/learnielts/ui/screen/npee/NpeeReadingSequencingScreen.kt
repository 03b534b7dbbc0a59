/*
 * Renders one reading sequencing section: its directions, a scrollable box listing every option as
 * "[label] content", and then one row for each entry of the section's sequence. Entries that parse
 * as whole numbers become dropdown rows, and all other entries become dimmed fixed-paragraph rows.
 * A picked option label is written into a saveable map keyed by the question number, and then it
 * is reported to the caller through onAnswerChanged. AnswerRow keeps only whether its menu is
 * open, so the value it shows comes from the parent's map.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Section

/**
 * Renders a sequencing section.
 *
 * 1. All options are listed in a scrollable box.
 * 2. Each numeric entry of the sequence gets a dropdown answer row; every other entry
 *    is shown as a read-only fixed paragraph row.
 */
@Composable
fun NpeeReadingSequencingScreen(
    section: Section,
    onAnswerChanged: (index: Int, answer: String) -> Unit,
) {
    // Selections are kept here by question number so each dropdown can show its current pick; the
    // map is saved, so it comes back when the part scrolls out of the list and back.
    val answers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() }

    Column(
        modifier = Modifier
            .fillMaxWidth()
    ) {
        // Null directions become an empty string, so the Text and its 16dp bottom padding stay in
        // the layout.
        Text(
            section.directions ?: "",
            style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic),
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // --- 1. Options ---
        Text("Options:", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        // Read from the theme during composition, so the box follows light or dark colour schemes:
        // surfaceVariant at 30% opacity.
        val backgroundSoftColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
        // The order of the modifiers matters. heightIn caps the box at 300dp, and verticalScroll
        // lets longer option lists scroll inside that cap. The background comes before the scroll,
        // so it fills the visible box, and the padding comes after it, so it pads the scrolled
        // content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 300.dp)
                .background(backgroundSoftColor)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // When options is null, the box is still drawn but has no text.
            section.options?.forEach { option ->
                Text(text = "[${option.label}] ${option.content}", style = MaterialTheme.typography.bodyMedium)
            }
        }

        Spacer(modifier = Modifier.height(24.dp))

        // --- 2. The Sequence Row List ---
        Text("Your Answer:", style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null sequence shows no rows. If the same number appears twice, both rows read and
            // write the same map entry.
            section.sequence?.forEach { seqLabel ->
                val qNumber = seqLabel.toIntOrNull()
                // toIntOrNull decides the row type: "3" gives 3 and an editable row, "E" gives
                // null and a fixed row. A label with spaces such as " 3" also gives null, because
                // the string is not trimmed.
                if (qNumber != null) {
                    // This is an editable paragraph slot (e.g., 1, 2, 3)
                    val options = section.options?.map { it.label } ?: emptyList()
                    // Reading the state map here subscribes this composition to it, so writing
                    // answers[qNumber] redraws the row with the new pick. A missing key gives
                    // null, and the field then shows its placeholder.
                    val selectedAnswer = answers[qNumber]

                    // The callback updates the local map before notifying the caller. Nothing
                    // passes answers back in from outside, so the shown pick depends only on this
                    // map.
                    AnswerRow(
                        questionNumber = qNumber,
                        options = options,
                        currentAnswer = selectedAnswer,
                        onAnswerSelected = { answer ->
                            answers[qNumber] = answer
                            onAnswerChanged(qNumber, answer)
                        }
                    )
                } else {
                    // This is a NON-EDITABLE fixed paragraph (e.g., E, G)
                    FixedParagraphRow(paragraphLabel = seqLabel)
                }
            }
        }
    }
}

/**
 * ExposedDropdownMenuBox and menuAnchor are marked experimental in Material 3, so the opt-in is
 * required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AnswerRow(
    questionNumber: Int,
    options: List<String>,
    currentAnswer: String?,
    onAnswerSelected: (String) -> Unit,
) {
    // This is plain remember, not rememberSaveable, so an open menu closes on configuration
    // change, and each row tracks its own menu.
    var isExpanded by remember { mutableStateOf(false) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$questionNumber.", modifier = Modifier.width(40.dp))
        ExposedDropdownMenuBox(expanded = isExpanded, onExpandedChange = { isExpanded = it }) {
            // The field is read-only and its onValueChange does nothing, so its text changes only
            // through currentAnswer. With no answer, "Select an option" appears as the value
            // itself, not as a hint.
            OutlinedTextField(
                value = currentAnswer ?: "Select an option",
                onValueChange = {},
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isExpanded) },
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
            )
            // Dismissing the menu closes it without calling onAnswerSelected, so the earlier
            // answer stays.
            ExposedDropdownMenu(expanded = isExpanded, onDismissRequest = { isExpanded = false }) {
                // The menu lists labels only, so users match them against the options box above.
                // An empty options list opens a menu with no items.
                options.forEach { paragraphLabel ->
                    DropdownMenuItem(
                        text = { Text("[$paragraphLabel]") },
                        onClick = {
                            onAnswerSelected(paragraphLabel)
                            isExpanded = false
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun FixedParagraphRow(paragraphLabel: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Blank number column for alignment
        Text("", modifier = Modifier.width(40.dp))

        // The text is drawn at 60% opacity of onSurface, which sets the row apart from the
        // editable ones.
        Text(
            "Paragraph $paragraphLabel is fixed.",
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            fontWeight = FontWeight.Bold
        )
    }
}
