/*
 * Renders one exam part as a column whose heading joins the part id and title, then chooses a
 * question screen from the part's type string. Every child screen reports answers through one
 * shared callback that calls updateUserAnswer on the view model with a question id. Reading parts
 * loop over their sections and pick a screen by section id and, for section B, by subtype.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Part
import com.evvotor.learnielts.ui.screen.cet4.Cet4ReadingMCQScreen
import com.evvotor.learnielts.viewmodel.NpeeViewModel

// --- Each part item ---

@Composable
fun LazyItemScope.NpeePartItem(part: Part, npeeViewModel: NpeeViewModel) {
    // This one lambda is passed to every child screen, so all answers go to the view model through
    // the same call.
    val onUpdateAnswer = { questionId: Int, answer: String -> npeeViewModel.updateUserAnswer(questionId, answer) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "${part.partId}: ${part.partTitle}",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // A part type other than "writing", "useOfEnglish" or "reading" shows only the heading.
        when (part.partType) {
            "writing" -> {
                // Writing answers are stored under -1 (section A) or -2 (otherwise)
                val onUpdateWritingAnswer = { sectionId: String, answer: String ->
                    val writingId = if (sectionId == "A") -1 else -2
                    onUpdateAnswer(writingId, answer)
                }
                // The writing screen passes a section id, which the wrapper above maps to -1 or -2
                // before saving.
                NpeeWritingScreen(part=part, onUpdateWritingAnswer)
            }
            "useOfEnglish" -> {
                NpeeUseOfEnglishScreen(part, onUpdateAnswer)
            }
            "reading" -> {
                // A null sections list draws nothing, and a section id other than A, B or C is
                // skipped.
                part.sections?.forEach { section ->
                    when (section.sectionId) {
                        "A" -> section.passages?.forEach { passage ->
                            Cet4ReadingMCQScreen(section.sectionId,passage, onUpdateAnswer)
                        }
                        "B" -> {
                            // A B section whose subType matches neither string draws nothing.
                            if (section.subType == "paragraphMatching") {
                                NpeeReadingParagraphMatchingScreen(section, onUpdateAnswer)
                            }
                            else if (section.subType == "paragraphSequencing") {
                                NpeeReadingSequencingScreen(section, onUpdateAnswer)
                            }
                        }
                        "C" -> NpeeTranslationScreen(section, onUpdateAnswer)
                    }
                }
            }
        }
    }
}
