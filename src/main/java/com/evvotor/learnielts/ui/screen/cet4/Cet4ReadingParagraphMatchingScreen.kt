/*
 * Shows a CET-4 paragraph-matching reading section: headings and directions, then a height-capped
 * scrolling passage of labelled paragraphs, then a height-capped scrolling list of questions, each
 * with a read-only dropdown of the paragraph labels. Choosing a label writes it into the saved
 * local answer map, which the dropdown field displays, and then reports it through
 * onAnswerChanged. Both scroll boxes share one nested-scroll connection that keeps leftover
 * vertical scrolling from reaching ancestors. The parent never passes answers back in, so the
 * shown choices come only from the local map.
 */
package com.evvotor.learnielts.ui.screen.cet4

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Section

/**
 * onAnswerChanged receives the question number and the chosen paragraph label, once for each pick,
 * including re-picking the same label.
 */
@Composable
fun Cet4ReadingParagraphMatchingScreen(
    section: Section,
    onAnswerChanged: (Int, String) -> Unit
) {
    // Answers are keyed by question number and saved, so they come back when the part scrolls out
    // of the list and back. The parent learns of each choice only through onAnswerChanged.
    val answers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() }

    // After the inner verticalScroll has used what it can, onPostScroll reports all remaining
    // vertical delta as consumed, so nothing is left for an enclosing scrollable. For example, a
    // 50px drag with 20px of room left moves the inner column 20px; available.y is 30, it is
    // returned as consumed, and the outer list moves 0. Horizontal leftovers still pass, since x
    // is returned as 0. The object keeps no state, so one instance serves both boxes.
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                return Offset(0f, available.y) // consume remaining vertical scroll
            }
        }
    }

    // Extract paragraph labels once, don't recompute every recomposition
    val paragraphLabels = remember(section.paragraphs) {
        // This is keyed to the section's paragraphs, so it is read again when a different
        // section is passed to the same composition slot. Null paragraphs give an empty menu.
        section.paragraphs?.map { it.label } ?: emptyList()
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Section ${section.sectionId}",
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(Modifier.height(12.dp))
        
        Text(
            "Directions",
            style = MaterialTheme.typography.titleMedium
        )

        Text(
            section.directions,
            fontStyle = FontStyle.Italic,
            style = MaterialTheme.typography.bodyMedium
        )

        Spacer(Modifier.height(16.dp))

        // Falls back to the literal "Passage" when the section has no passage title.
        Text(
            section.passageTitle ?: "Passage",
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(8.dp))

        // The passage never grows past 300.dp tall; longer text scrolls inside the box, and the
        // connection stops that scroll from spilling into the outer layout.
        Box(modifier = Modifier.nestedScroll(nestedScrollConnection)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                section.paragraphs?.forEach { paragraph ->
                    Text(
                        buildAnnotatedString {
                            // A paragraph labelled A is drawn as "[A] " followed by its content,
                            // the same label text the dropdowns offer.
                            append("[${paragraph.label}] ")
                            append(paragraph.content)
                        }
                    )
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        Text(
            "Questions",
            style = MaterialTheme.typography.titleMedium
        )

        Spacer(Modifier.height(8.dp))

        // Same cap and scroll handling as the passage box, with wider spacing between question
        // rows.
        Box(modifier = Modifier.nestedScroll(nestedScrollConnection)) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 300.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Null questions render no rows; each row gives the statement all width left over
                // after the fixed 45.dp dropdown.
                section.questions?.forEach { question ->
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(
                            "${question.questionNumber}. ${question.statement}",
                            modifier = Modifier.weight(1f)
                        )
                        // Each row remembers its own open flag at its position in the loop, so
                        // opening one menu leaves the others closed.
                        var isExpanded by remember { mutableStateOf(false) }
                        ExposedDropdownMenuBox(
                            expanded = isExpanded,
                            onExpandedChange = { isExpanded = it },
                            modifier = Modifier.width(45.dp)
                        ) {

                            // The field shows the stored label, or is blank until one is chosen;
                            // onValueChange does nothing and the field is read-only, so only menu
                            // clicks can change an answer. menuAnchor ties the menu's position and
                            // toggling to this field.
                            OutlinedTextField(
                                value = answers[question.questionNumber] ?: "",
                                onValueChange = { },
                                modifier = Modifier.menuAnchor(),
                                readOnly = true,
                                colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                            )

                            ExposedDropdownMenu(
                                expanded = isExpanded,
                                onDismissRequest = { isExpanded = false }
                            ) {
                                // Every question offers every label, and nothing stops the same
                                // label being chosen for several questions. On click the map is
                                // updated first so the field redraws with the new value, then the
                                // parent is told, then the menu closes. With no paragraphs the
                                // menu opens empty.
                                paragraphLabels.forEach { label ->
                                    DropdownMenuItem(
                                        text = { Text(label) },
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
    }
}
