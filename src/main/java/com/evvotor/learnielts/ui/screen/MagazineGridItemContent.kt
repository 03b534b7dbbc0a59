/*
 * Draws one magazine issue as a tappable grid cell, with a cropped cover image above a small
 * centered title. The object holds the list and the click callback, takes a grid item scope and an
 * index, and uses the index to pick the issue.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.MagazineIssue

class MagazineGridItemContent(
    private val items: List<MagazineIssue>,
    private val onIssueClick: (MagazineIssue) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // The index must lie in 0 until items.size; any other value throws
        // IndexOutOfBoundsException.
        val issue = items[index]
        // Keyed on both the callback and the issue, so the same click lambda survives
        // recomposition and is rebuilt only when either changes.
        val onClick = remember(onIssueClick, issue) { { onIssueClick(issue) } }
        Column(
            modifier = Modifier.clickable(onClick = onClick),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AsyncImage(
                model = issue.coverImageUrl,
                contentDescription = issue.issueTitle,
                contentScale = ContentScale.Crop,
                modifier = Modifier.aspectRatio(0.7f),
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = issue.issueTitle,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}
