/*
 * Draws one tab per category and writes the tapped tab's index into the shared selected-index
 * state. That same state drives each tab's selected flag and its text colour, black when selected
 * and gray otherwise.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

internal class TabsContent(
    private val categories: List<String>,
    private val selectedTabIndexDelegate: MutableState<Int>
) {
    /**
     * Reads and writes go through the MutableState, so a tap recomposes any composable that reads
     * the state.
     */
    private var selectedTabIndex by selectedTabIndexDelegate

    @Composable
    operator fun invoke() {
        // The click lambda is remembered per index, so each tab keeps the same handler across
        // recompositions.
        categories.forEachIndexed { index, category ->
            val onClick = remember(index) {
                { selectedTabIndex = index }
            }
            Tab(
                selected = selectedTabIndex == index,
                onClick = onClick,
                text = {
                    Text(
                        text = category,
                        style = MaterialTheme.typography.bodyLarge,
                        color = (if (selectedTabIndex == index) Color.Black else Color.Gray)
                    )
                }
            )
        }
    }
}
