/*
 * Composable label that shows the stored invitation code after a fixed Chinese prefix, in small
 * body text tinted with the secondary text color.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Invitation code label shown on a group card.
internal class CandyGroupCodeText(
    private val code: String
) {
    @Composable
    operator fun invoke() {
        // The code is inserted as given, so an empty code leaves only the prefix.
        Text(
            text = "邀请码: ${this.code}",
            style = MaterialTheme.typography.bodySmall,
            color = savanaSecondaryText,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
