/*
 * Shows magazine issues as a three-column grid of tappable covers with titles. It reads the issue
 * list and a loading flag from the view model's state flows and asks the view model to fetch
 * issues when the screen first composes. A spinner fills the screen only while loading with no
 * issues yet; after that, the grid stays visible during later loads. A tap passes the chosen issue
 * to the caller's callback.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.viewmodel.ArticleViewModel

@Composable
fun MagazineIssuesScreen(
    articleViewModel: ArticleViewModel,
    onIssueClick: (MagazineIssue) -> Unit
) {
    // collectAsState recomposes this screen on each new emission, so the grid follows the view
    // model's list.
    val magazineIssues by articleViewModel.magazineIssues.collectAsState()
    val isLoading by articleViewModel.isLoading.collectAsState()

    // Keyed on Unit, the fetch runs once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        articleViewModel.fetchMagazineIssues()
    }

    // Both checks matter: loading with five issues already shown keeps the grid, while not loading
    // with an empty list gives an empty grid with no message.
    if (isLoading && magazineIssues.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    } else {
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            items(magazineIssues) { issue ->
                Column(
                    modifier = Modifier.clickable { onIssueClick(issue) },
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Width over height is 0.7, so a 100dp-wide cell gets a cover about 143dp
                    // tall, and Crop trims any overflow.
                    AsyncImage(
                        model = issue.coverImageUrl,
                        contentDescription = issue.issueTitle,
                        modifier = Modifier.aspectRatio(0.7f),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = issue.issueTitle,
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
