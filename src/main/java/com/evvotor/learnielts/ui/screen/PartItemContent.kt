/*
 * Renders one exam part inside a lazy list item: a headline from the part's id and title, then a
 * body chosen by the part's type string. Each branch hands part data to a type-specific screen and
 * passes a callback that forwards answers to the shared Cet4ViewModel through updateUserAnswer.
 * All screens therefore write into one view model, keyed by question id. Translation and writing
 * use fixed negative keys, while listening and reading pass on the question ids their screens
 * report.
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
import com.evvotor.learnielts.viewmodel.Cet4ViewModel

/**
 * Declared on LazyItemScope, so it can only be called from a lazy list item's content; the body
 * itself never uses the receiver.
 */
@Composable
fun LazyItemScope.PartItemContent(part: Part, cet4ViewModel: Cet4ViewModel) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // For partId "Part 1" and partTitle "Writing", the headline reads "Part 1: Writing".
        Text(
            text = "${part.partId}: ${part.partTitle}",
            modifier = Modifier.padding(bottom = 8.dp),
            style = MaterialTheme.typography.headlineSmall
        )

        // Matching is exact and case-sensitive on the raw string; any other partType value draws
        // only the headline above.
        when (part.partType) {
            "translation" -> {
                // The translation answer is stored under the reserved index -2
                Cet4TranslationScreen(part) { answer ->
                    cet4ViewModel.updateUserAnswer(-2, answer)
                }
            }

            "listening" -> {
                // A null sections list draws nothing, and a section whose questionGroups is null
                // is skipped entirely, header included.
                part.sections?.forEach { section ->
                    section.questionGroups?.let { groups ->
                        Text(
                            text = "Section ${section.sectionId}",
                            modifier = Modifier.padding(bottom = 12.dp),
                            style = MaterialTheme.typography.titleLarge
                        )
                        // All question groups of one section go to a single listening screen,
                        // whose callback supplies the question id used as the answer key.
                        Cet4ListeningScreen(
                            groups
                        ) { questionId, answer ->
                            cet4ViewModel.updateUserAnswer(questionId, answer)
                        }

                        Spacer(modifier = Modifier.height(24.dp))
                    }

                }
            }

            "reading" -> {
                // Sections are dispatched by sectionId: only "A", "B" and "C" draw anything, and
                // only section C gets a section header here.
                part.sections?.forEach { section ->
                    when (section.sectionId) {
                        "A" -> {
                            Cet4ReadingWordBankScreen(
                                section = section
                            ) { questionId, answer ->
                                cet4ViewModel.updateUserAnswer(questionId, answer)
                            }
                        }

                        "B" -> {
                            Cet4ReadingParagraphMatchingScreen(
                                section = section
                            ) { questionId, answer ->
                                cet4ViewModel.updateUserAnswer(questionId, answer)
                            }
                        }

                        "C" -> {
                            Text(
                                text = "Section ${section.sectionId}",
                                modifier = Modifier.padding(bottom = 12.dp),
                                style = MaterialTheme.typography.titleLarge
                            )
                            // Each passage of section C gets its own multiple-choice screen
                            // followed by 20dp of space; a null passages list leaves just the
                            // header.
                            section.passages?.forEach { passage ->
                                Cet4ReadingMCQScreen(
                                    sectionId = section.sectionId,
                                    passage = passage
                                ) { questionId, answer ->
                                    cet4ViewModel.updateUserAnswer(questionId, answer)
                                }
                                Spacer(modifier = Modifier.height(20.dp))
                            }
                        }
                    }
                }
            }

            "writing" -> {
                // The writing answer is stored under the reserved index -1
                Cet4WritingScreen(part) { answer ->
                    cet4ViewModel.updateUserAnswer(-1, answer)
                }
            }
        }
    }
}
