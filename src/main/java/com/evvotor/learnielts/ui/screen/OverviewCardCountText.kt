/*
 * Holds a word count and, when invoked in composition, shows it as bold large-label text in
 * CandyBlue, padded 12dp sideways and 8dp vertically.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.theme.CandyBlue

internal class OverviewCardCountText(private val count: Int) {
    @Composable
    operator fun invoke() {
        // The label is the count followed by a fixed suffix, so 5 gives "5 个单词".
        Text(
            text = "$count 个单词",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = CandyBlue,
            fontWeight = FontWeight.Bold,
        )
    }
}
