/*
 * Renders a reading section whose passage has numbered blanks that are filled from a word bank,
 * and wraps the word-bank chips with a custom wrapping layout. A saveable map from question number
 * to chosen label drives the passage, which is rebuilt on each composition as an annotated string
 * where each blank carries a "BLANK" annotation holding its number. Tapping a blank stores that
 * number and opens a dropdown of word-bank entries. Picking an entry writes the map and reports
 * the choice through onAnswerChanged, so the passage recomposes with the chosen word.
 */
package com.evvotor.learnielts.ui.screen.cet4

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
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
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.data.model.Section

@Composable
fun Cet4ReadingWordBankScreen(
    section: Section,
    onAnswerChanged: (Int, String) -> Unit,
) {
    // ======================
    // State
    // ======================
    val answers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() } // q => selected label

    // The tap handler sets selectedQuestion before setting expanded, so by the time the menu can
    // be clicked it knows which blank it fills; both reset to their defaults on recreation, while
    // the answers survive it.
    var expanded by remember { mutableStateOf(false) }
    var selectedQuestion by remember { mutableStateOf<Int?>(null) }


    // The primary color serves as the background of a filled blank and as the text color of an
    // empty one.
    val blankBg = MaterialTheme.colorScheme.primary
    val selectedText = MaterialTheme.colorScheme.onPrimary

    // ======================
    // Layout
    // ======================
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        Text(
            text = "Section ${section.sectionId}",
            style = MaterialTheme.typography.titleLarge
        )

        Spacer(Modifier.height(12.dp))

        Text("Directions", style = MaterialTheme.typography.titleMedium)
        Text(
            text = section.directions,
            style = MaterialTheme.typography.bodyMedium,
            fontStyle = FontStyle.Italic
        )

        Spacer(Modifier.height(16.dp))

        Text("Word Bank", style = MaterialTheme.typography.titleMedium)



        // The chips have a no-op onClick and only display the options; answers are chosen by
        // tapping the passage.
        FlowRow(
            mainAxisSpacing = 8.dp,
            crossAxisSpacing = 8.dp
        ) {
            section.wordBank?.forEach { item ->
                SuggestionChip(
                    onClick = {},
                    label = {
                        Text(

                            "[${item.label}] ${item.word}"
                        )
                    }
                )
            }
        }


        Spacer(Modifier.height(16.dp))
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.TopStart
        ) {
            val passageRaw = section.passage ?: ""
            // Each single newline becomes an empty line between paragraphs; the regex below runs
            // on this expanded text.
            val passage = passageRaw.replace("\n", "\n\n")

            // Blanks appear in the passage as __N__, N being the question number
            val blankRegex = Regex("__(\\d+)__")

            val annotated = buildAnnotatedString {
                var lastIndex = 0

                // lastIndex marks the end of the previous match, so plain text between blanks is
                // copied once. For "a __3__ b", the match covers 2..6, "a " is appended, then the
                // blank, lastIndex becomes 7, and the final append adds " b".
                blankRegex.findAll(passage).forEach { match ->
                    append(passage.substring(lastIndex, match.range.first))

                    val questionNo = match.groupValues[1].toInt()
                    val selectedLabel = answers[questionNo]

                    // The annotation spans the whole rendered blank, padding included, so a tap
                    // anywhere on " word " or " (3) " resolves to that question.
                    pushStringAnnotation(
                        tag = "BLANK",
                        annotation = questionNo.toString()
                    )

                    if (selectedLabel != null) {
                        // A stored label with no matching word-bank entry, or a null word bank,
                        // shows "???" instead of a word.
                        val word = section.wordBank
                            ?.firstOrNull { it.label == selectedLabel }
                            ?.word
                            ?: "???"

                        withStyle(
                            SpanStyle(
                                background = blankBg,
                                color = selectedText,
                                fontWeight = FontWeight.Bold,
                                fontSize = 17.sp
                            )
                        ) {
                            append(" $word ")
                        }

                    } else {
                        withStyle(
                            SpanStyle(
                                color = blankBg,
                                fontWeight = FontWeight.Bold
                            )
                        ) {
                            append(" ($questionNo) ")
                        }
                    }

                    // This closes the BLANK annotation pushed above; withStyle closes its own
                    // style span.
                    pop()
                    lastIndex = match.range.last + 1
                }

                append(passage.substring(lastIndex))
            }

            // The handler is rebuilt only when the annotated text changes, which happens after an
            // answer is recorded.
            val onPassageTap = remember(annotated) {
                { offset: Int ->
                    annotated
                        .getStringAnnotations("BLANK", offset, offset)
                        .firstOrNull()
                        ?.let {
                            selectedQuestion = it.item.toInt()
                            expanded = true
                        }
                    // This gives the lambda a Unit result, as onClick expects, instead of the
                    // nullable result of the safe call.
                    Unit
                }
            }

            ClickableText(
                text = annotated,
                style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 32.sp),
                onClick = onPassageTap
            )
            // The menu is anchored to the Box that holds the whole passage, not to the tapped
            // blank.
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                section.wordBank?.forEach { item ->
                    DropdownMenuItem(
                        text = {
                            Text("[${item.label}] ${item.word}")
                        },
                        onClick = remember(item, onAnswerChanged) {
                            {
                                // selectedQuestion is read when the item is clicked, not when the
                                // lambda is remembered, so the current blank is used; if none is
                                // set, nothing is recorded but the menu still closes.
                                selectedQuestion?.let { q ->
                                    answers[q] = item.label
                                    onAnswerChanged(q, item.label)
                                }
                                expanded = false
                            }
                        }
                    )
                }
            }

        }
    }
}
/**
 * Places children left to right and starts a new row when the next child plus spacing would pass
 * maxWidth, then stacks rows with crossAxisSpacing between them; children are top-aligned in each
 * row.
 */
@Composable
fun FlowRow(
    modifier: Modifier = Modifier,
    mainAxisSpacing: Dp = 0.dp,
    crossAxisSpacing: Dp = 0.dp,
    content: @Composable () -> Unit
) {
    Layout(
        content = content,
        modifier = modifier
    ) { measurables, constraints ->

        val rowHeights = mutableListOf<Int>()
        val rows = mutableListOf<MutableList<Placeable>>()

        var currentRow = mutableListOf<Placeable>()
        var currentRowWidth = 0
        var currentRowHeight = 0

        // Each child is measured with the parent's full constraints. With maxWidth 300, spacing 8
        // and widths 120, 120, 100: 0+120+8 fits (running width 128), 128+120+8 fits (256),
        // 256+100+8=364 does not, so the third child opens a new row.
        measurables.forEach { measurable ->
            val placeable = measurable.measure(constraints)

            if (
                currentRowWidth + placeable.width +
                mainAxisSpacing.roundToPx() > constraints.maxWidth
            ) {
                rows.add(currentRow)
                rowHeights.add(currentRowHeight)

                // Start a new row with this placeable
                currentRow = mutableListOf(placeable)
                currentRowWidth = placeable.width
                currentRowHeight = placeable.height
                return@forEach
            }

            currentRow.add(placeable)
            currentRowWidth += placeable.width + mainAxisSpacing.roundToPx()
            currentRowHeight = maxOf(currentRowHeight, placeable.height)
        }

        // The last row is never closed inside the loop, so it is added here.
        if (currentRow.isNotEmpty()) {
            rows.add(currentRow)
            rowHeights.add(currentRowHeight)
        }

        // The layout always takes the full maxWidth. Two rows of height 40 with spacing 8 give 88;
        // with no children, coerceAtLeast keeps the (0 - 1) spacing term from making the height
        // negative.
        val width = constraints.maxWidth
        val height =
            rowHeights.sum() +
                    (crossAxisSpacing.roundToPx() * (rows.size - 1)).coerceAtLeast(0)

        layout(width, height) {
            var y = 0
            // x restarts at 0 for each row, while y moves down by that row's tallest child plus
            // the cross-axis spacing; placeRelative mirrors the x positions in right-to-left
            // layouts.
            rows.forEachIndexed { rowIndex, row ->
                var x = 0
                row.forEach { placeable ->
                    placeable.placeRelative(x, y)
                    x += placeable.width + mainAxisSpacing.roundToPx()
                }
                y += rowHeights[rowIndex] + crossAxisSpacing.roundToPx()
            }
        }
    }
}
