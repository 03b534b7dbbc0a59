/*
 * Draws a full-width "Finish Test" button inside a row that scores the test in the view model and
 * then tells the caller.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.NpeeViewModel

@Composable
fun RowScope.NpeeTestButton(npeeViewModel: NpeeViewModel, onTestComplete: () -> Unit) {
    // Scoring runs first, so calculateAndFinalizeScores has already returned by the time
    // onTestComplete is called.
    Button(
        onClick = {
            npeeViewModel.calculateAndFinalizeScores()
            onTestComplete()
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Text("Finish Test")
    }
}
