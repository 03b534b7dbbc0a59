/*
 * Renders one exam part inside a lazy list item: a heading built from the part's id and title,
 * then screens chosen by the part's type and, for reading, by each section's id. Every child
 * screen reports edits through the view model's updateUserAnswer, so all answers for the part flow
 * into the one Cet6ViewModel. Reading and listening dispatch per section, while translation and
 * writing each hand the whole part to a single screen. The constructor only captures the part and
 * model, and invoking the instance inside composable code emits the UI.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.Part
import com.evvotor.learnielts.ui.screen.cet4.Cet4ListeningScreen
import com.evvotor.learnielts.ui.screen.cet4.Cet4ReadingMCQScreen
import com.evvotor.learnielts.ui.screen.cet4.Cet4ReadingParagraphMatchingScreen
import com.evvotor.learnielts.ui.screen.cet4.Cet4ReadingWordBankScreen
import com.evvotor.learnielts.ui.screen.cet4.Cet4TranslationScreen
import com.evvotor.learnielts.ui.screen.cet4.Cet4WritingScreen
import com.evvotor.learnielts.viewmodel.Cet6ViewModel

/**
 * Calling an instance with a LazyItemScope draws the part, so it has to be invoked from composable
 * code.
 */
class Cet6PartItem(private val part: Part, private val model: Cet6ViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
       // Stacks the heading and all section screens top to bottom, left aligned, with no spacing
       // of its own; gaps come from the children's padding and spacers.
       Column(
                            modifier = Modifier,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // For example, partId "Part II" and partTitle "Reading" show "Part II:
                            // Reading".
                            Text(
                                text = "${part.partId}: ${part.partTitle}",
                                modifier = Modifier.padding(bottom = 8.dp),
                                style = MaterialTheme.typography.headlineSmall
                            )
                            // Matched as exact strings, so any other partType draws only the
                            // heading.
                            when (part.partType) {
                                "reading" -> {
                                    // A null section list draws nothing after the heading; "A"
                                    // goes to the word bank screen, "B" to paragraph matching, and
                                    // any other id besides "C" is skipped because the when has no
                                    // else branch.
                                    part.sections?.forEach { section ->
                                        when (section.sectionId) {
                                            "A" -> Cet4ReadingWordBankScreen(
                                                section = section,
                                                onAnswerChanged = model::updateUserAnswer
                                            )
                                            "B" -> Cet4ReadingParagraphMatchingScreen(
                                                section = section,
                                                onAnswerChanged = model::updateUserAnswer
                                            )
                                            "C" -> {
                                                // Section C writes its own heading here because its
                                                // passages are drawn one at a time rather than by a
                                                // single section screen.
                                                Text(
                                                    text = "Section ${section.sectionId}",
                                                    modifier = Modifier.padding(bottom = 12.dp),
                                                    style = MaterialTheme.typography.titleLarge
                                                )
                                                // Each passage gets its own multiple-choice screen
                                                // with the section id passed alongside; a null
                                                // passage list leaves only the heading.
                                                section.passages?.forEach { passage ->
                                                    Cet4ReadingMCQScreen(
                                                        sectionId = section.sectionId,
                                                        passage = passage,
                                                        onAnswerChanged = model::updateUserAnswer
                                                    )
                                                    // Follows every passage, the last included, so
                                                    // section C ends with 20dp of blank space.
                                                    Spacer(modifier = Modifier.height(20.dp))
                                                }
                                            }
                                        }
                                    }
                                }
                                "listening" -> {
                                    // Sections whose questionGroups is null are skipped entirely,
                                    // heading included, because the heading sits inside the let.
                                    part.sections?.forEach { section ->
                                        section.questionGroups?.let { questionGroups ->
                                            Text(
                                                text = "Section ${section.sectionId}",
                                                modifier = Modifier.padding(bottom = 12.dp),
                                                style = MaterialTheme.typography.titleLarge
                                            )
                                            // All question groups of a section go to one listening
                                            // screen, unlike reading section C's per-passage
                                            // screens.
                                            Cet4ListeningScreen(
                                                groups = questionGroups,
                                                onAnswerChanged = model::updateUserAnswer
                                            )
                                            // Adds a 24dp gap after each listening section, the
                                            // last one included.
                                            Spacer(modifier = Modifier.height(24.dp))
                                        }
                                    }
                                }
                                // Translation and writing answers are stored under fixed negative indices
                                "translation" -> Cet4TranslationScreen(part = part, onAnswerChange = { answer -> model.updateUserAnswer(-2, answer) })
                                "writing" -> Cet4WritingScreen(part = part, onAnswerChange = { answer -> model.updateUserAnswer(-1, answer) })
                            }
                        }
    }
}
