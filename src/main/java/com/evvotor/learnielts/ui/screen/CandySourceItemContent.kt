/*
 * Draws one row of a lazy list of periodical sources. Each row shows the item's name, its optional
 * description and an add icon. Tapping the row writes that source into the shared selection
 * MutableState. Any composable reading that state, such as the button label, recomposes after the
 * tap.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.PeriodicalSource

internal class CandySourceItemContent(
    private val items: List<PeriodicalSource>,
    private val selectedSource: MutableState<PeriodicalSource?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws, so the list's item count must not exceed items.size.
        val source = items[index]
        // Modifier order matters here. Clickable comes after background and clip, so its ripple is
        // clipped to the rounded shape. It comes before padding, so the padded area is tappable
        // too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(savanaBackground, RoundedCornerShape(12.dp))
                .clip(RoundedCornerShape(12.dp))
                .clickable { selectedSource.value = source }
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With weight(1f) the text column takes all width left after the icon, which keeps the
            // icon at the right edge even with long names.
            Column(
                modifier = Modifier.weight(1f),
            ) {
                Text(
                    text = source.name,
                    style = MaterialTheme.typography.titleMedium.copy(color = savanaText, fontWeight = FontWeight.Bold),
                )
                // When description is null, no second Text is emitted and the row holds only the
                // name.
                source.description?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.bodySmall,
                        color = savanaSecondaryText,
                    )
                }
            }
            // The icon has a null contentDescription, so accessibility services skip it. The click
            // is handled by the whole row.
            Icon(
                Icons.Default.Add,
                contentDescription = null,
                tint = candyBlue.copy(alpha = 0.6f),
            )
        }
    }
}
