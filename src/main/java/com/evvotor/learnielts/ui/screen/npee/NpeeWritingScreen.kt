/*
 * Shows the written sections of a part: it takes the sections with ids "A" and "B" and draws a
 * heading, italic directions and an answer field for each one that exists, with an optional image
 * for B. Each edit updates the saved local text and reports the section id and the full new text
 * through onAnswerChanged.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.Part

@Composable
fun NpeeWritingScreen(
    part: Part,
    onAnswerChanged: (sectionId: String, answer: String) -> Unit
) {
    // The first section whose id is exactly "A" wins, and later duplicates are ignored; null
    // sections or no match leave this null, and Part A is then not drawn at all.
    val sectionA = part.sections?.find { it.sectionId == "A" }
    val sectionB = part.sections?.find { it.sectionId == "B" }

    // Answers are saved, so they come back when the part scrolls out of the list and back; they
    // reset when a different part reuses this composable, and the caller keeps its own copy
    // through onAnswerChanged.
    var ansA by rememberSaveable(part) { mutableStateOf("") }
    var ansB by rememberSaveable(part) { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxWidth()) {
        // Section A
        if (sectionA != null) {
            Text("Part A", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(8.dp))
            // Null directions show as empty text, so the spacing around them stays the same.
            Text(sectionA.directions ?: "", style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic))
            Spacer(modifier = Modifier.height(8.dp))
            // The callback gets the whole current text, not just the change. The local state must
            // also be set here, or the field would keep showing the old value.
            OutlinedTextField(
                value = ansA,
                onValueChange = { ansA = it; onAnswerChanged("A", it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(180.dp),
                label = { Text("Your Answer") }
            )
        }

        // This gap is drawn even when one or both sections are missing.
        Spacer(modifier = Modifier.height(24.dp))

        // Section B
        if (sectionB != null) {
            Text("Part B", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(8.dp))
            Text(sectionB.directions ?: "", style = MaterialTheme.typography.bodyMedium.copy(fontStyle = FontStyle.Italic))
            Spacer(modifier = Modifier.height(8.dp))
            
            // Image if exists
            if (!sectionB.imageUrl.isNullOrBlank()) {
                // Drawn only for a non-null, non-blank URL; Fit scales the image to fit inside the
                // full width and the 250dp height cap without cropping.
                AsyncImage(
                    model = sectionB.imageUrl,
                    contentDescription = "Writing Prompt Image",
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 250.dp),
                    contentScale = ContentScale.Fit
                )
                // This spacer sits inside the image check, so there is no extra gap when there is
                // no image.
                Spacer(modifier = Modifier.height(8.dp))
            }

            OutlinedTextField(
                value = ansB,
                onValueChange = { ansB = it; onAnswerChanged("B", it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp),
                label = { Text("Your Answer") }
            )
        }
    }
}
