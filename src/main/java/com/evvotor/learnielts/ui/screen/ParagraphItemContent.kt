/*
 * Renders one paragraph row of a lazy list by looking up the item at the given index and showing
 * its text above its gray translation. Headings and body paragraphs use different type sizes and
 * spacing.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.data.model.PeriodicalParagraph

/**
 * Paragraph list item content.
 */
internal class ParagraphItemContent(
    private val items: List<PeriodicalParagraph>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the item count given to the list must equal
        // items.size.
        val item = items[index]
        
        // Headings put their top and bottom padding on the title itself, while body paragraphs put
        // their spacing around the translation.
        if (item.isHeading) {
            Text(
                text = item.paragraph,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 16.dp, bottom = 8.dp)
            )
            Text(
                text = item.translation,
                style = MaterialTheme.typography.titleSmall,
                color = Color.Gray
            )
        } else {
            // Body text gets a 28 sp line height and its translation 24 sp.
            Text(
                text = item.paragraph,
                style = MaterialTheme.typography.bodyLarge.copy(lineHeight = 28.sp),
            )
            Text(
                text = item.translation,
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 24.sp),
                color = Color.Gray,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp)
            )
        }
    }
}
