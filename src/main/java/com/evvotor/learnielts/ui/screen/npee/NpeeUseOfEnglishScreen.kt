/*
 * Renders a fill-in-the-blank passage in which each numbered blank is a tappable span, tapping a
 * blank opens a dropdown of that question's options, and picking one records and reports the
 * answer. The flow is a loop: userAnswers feeds the annotated string on every recomposition, a tap
 * sets selectedQuestion and expandedMenu, and a menu pick writes userAnswers, so the passage is
 * rebuilt showing the chosen option text.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.data.model.Part
import com.evvotor.learnielts.data.model.Question

@Composable
fun NpeeUseOfEnglishScreen(
    part: Part,
    onAnswerChanged: (Int, String) -> Unit
) {
    // Answers are saved with this composition and keyed by question number, so they come back when
    // the part scrolls out of the list and back, while onAnswerChanged reports each pick outward.
    val userAnswers = rememberSaveable(saver = listSaver(save = { it.toList() }, restore = { it.toMutableStateMap() })) { mutableStateMapOf<Int, String>() }
    // Menu state uses plain remember, so an open menu and its question are not restored after the
    // activity is recreated, unlike the answers.
    var expandedMenu by remember { mutableStateOf(false) }
    // Stays null if the tapped number matches no question, in which case the menu opens with no
    // items.
    var selectedQuestion by remember { mutableStateOf<Question?>(null) }

    val primaryColor = MaterialTheme.colorScheme.primary
    val onPrimaryColor = MaterialTheme.colorScheme.onPrimary

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = part.directions ?: "",
            style = MaterialTheme.typography.bodyMedium
        )

        Box(contentAlignment = Alignment.TopStart) {
            // A missing passage becomes empty text with no blanks.
            val passage = part.passage ?: ""

            val annotatedString = buildAnnotatedString {
                // Blanks in the passage are written as __<question number>__
                val regex = "__(\\d+)__".toRegex()
                // End of the previous marker. For "I __1__ go", "I " is appended, the marker spans
                // 2..6, lastIndex becomes 7, and the trailing " go" is appended after the loop.
                var lastIndex = 0

                regex.findAll(passage).forEach { matchResult ->
                    append(passage.substring(lastIndex, matchResult.range.first))

                    val qNum = matchResult.groupValues[1].toInt()
                    // Holds the option label, not its text; the text is looked up below.
                    val selectedLabel = userAnswers[qNum]

                    // The annotation wraps the whole rendered blank, filled or not, so a tap
                    // anywhere on it maps back to qNum; the pop() at the end of the iteration
                    // closes it.
                    pushStringAnnotation(tag = "BLANK", annotation = "$qNum")

                    if (selectedLabel != null) {
                        val qData = part.questions?.find { it.questionNumber == qNum }
                        // Shows "???" when a stored label has no matching option in the question.
                        val optionContent = qData?.options?.find { it.label == selectedLabel }?.text ?: "???"

                        pushStyle(
                            SpanStyle(
                                color = onPrimaryColor,
                                fontWeight = FontWeight.Bold,
                                background = primaryColor,
                                fontSize = 17.sp
                            )
                        )
                        // Surrounding spaces widen the highlighted background around the chosen
                        // text.
                        append(" $optionContent ")
                        pop()
                    } else {
                        pushStyle(
                            SpanStyle(
                                color = primaryColor,
                                fontWeight = FontWeight.Bold,
                                textDecoration = TextDecoration.Underline
                            )
                        )
                        // An unanswered blank shows its number in parentheses, underlined.
                        append(" ($qNum) ")
                        pop()
                    }
                    pop()
                    lastIndex = matchResult.range.last + 1
                }
                append(passage.substring(lastIndex))
            }

            // onClick receives a character offset, and querying annotations from offset to offset
            // returns only those covering that character, so taps on ordinary passage text do
            // nothing.
            ClickableText(
                text = annotatedString,
                style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 32.sp),
                onClick = { offset ->
                    annotatedString.getStringAnnotations("BLANK", offset, offset)
                        .firstOrNull()?.let { annotation ->
                            val qNum = annotation.item.toInt()
                            // Changing both state values recomposes the DropdownMenu with this
                            // question's options.
                            selectedQuestion = part.questions?.find { it.questionNumber == qNum }
                            expandedMenu = true
                        }
                }
            )

            // The menu is positioned against the enclosing Box, not next to the tapped blank.
            DropdownMenu(
                expanded = expandedMenu,
                onDismissRequest = { expandedMenu = false }
            ) {
                // Options are listed in the order they appear in the question.
                selectedQuestion?.options?.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(text = "${option.label}. ${option.text ?: ""}") },
                        onClick = {
                            selectedQuestion?.let { question ->
                                userAnswers[question.questionNumber] = option.label
                                // The map write above triggers the rebuild that fills the blank;
                                // this call only reports the pick to the caller.
                                onAnswerChanged(question.questionNumber, option.label)
                            }
                            expandedMenu = false
                        }
                    )
                }
            }
        }
    }
}
