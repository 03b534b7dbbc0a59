/*
 * Shows a scrollable list of recitation snippets that comes from RecitationViewModel and reports
 * taps and back presses to the caller through callbacks. The screen asks the view model for the
 * list once, then redraws as the view model's list, loading and error state flows change: a
 * spinner while loading, a message when the list is empty, or otherwise one row per snippet. Each
 * row is drawn by RecitationListItem. It uses ArticleViewModel only to turn a thumbnail URL into
 * an object key, from which the image address is built.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.RecitationSnippet
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.ArticleViewModelFactory
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.RecitationViewModel
import com.evvotor.learnielts.viewmodel.RecitationViewModelFactory

/**
 * Both default view models are built through factories that take the application context, cast to
 * Application, and an AuthViewModel from viewModel(). Callers can pass their own instances
 * instead, for example in tests.
 */
@Composable
fun RecitationListScreen(
    recitationViewModel: RecitationViewModel = viewModel(
        factory = RecitationViewModelFactory(
            application = LocalContext.current.applicationContext as Application,
            authViewModel = viewModel<AuthViewModel>()
        )
    ),
    articleViewModel: ArticleViewModel = viewModel(
        factory = ArticleViewModelFactory(
            application = LocalContext.current.applicationContext as Application,
            authViewModel = viewModel<AuthViewModel>()
        )
    ),
    onBack: () -> Unit,
    onRecitationClick: (RecitationSnippet) -> Unit
) {
    // The system back gesture calls the same onBack callback as the top bar's navigation button,
    // so both leave the screen the same way.
    BackHandler { onBack() }
    // collectAsState without an initial value reads the current value of a StateFlow, and each new
    // emission recomposes the screen.
    val recitations by recitationViewModel.recitationList.collectAsState()
    val isLoading by recitationViewModel.isLoading.collectAsState()
    val errorMessage by recitationViewModel.errorMessage.collectAsState()
    val context = LocalContext.current

    // Keyed on the view model instance, so the fetch runs on first composition and again only if a
    // different instance is passed in. Ordinary recompositions do not fetch again.
    LaunchedEffect(key1 = recitationViewModel) {
        recitationViewModel.fetchRecitationList()
    }

    // Runs each time errorMessage changes. A non-null message is shown as a toast and then
    // cleared. If clearing sets it back to null, the effect runs again and does nothing, so the
    // same text raised later still produces a new toast.
    LaunchedEffect(key1 = errorMessage) {
        errorMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            recitationViewModel.clearErrorMessage()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                    }
                }
            )
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // Loading is checked first, so the spinner replaces any items already in the list
            // until loading ends.
            if (isLoading) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else if (recitations.isEmpty()) {
                // With an empty list, a pending error message is shown in place of the fixed
                // placeholder text.
                Text(
                    text = errorMessage ?: "暂无背诵材料。",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    // No key is given, so Compose tracks rows by position. If the list is
                    // reordered, rows are matched to different snippets.
                    itemsIndexed(recitations) { idx, recitation ->
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onRecitationClick(recitation) }
                        ) {
                            RecitationListItem(recitation = recitation, articleViewModel = articleViewModel)
                            // Draws a divider only between rows: with three items, lastIndex is 2,
                            // so dividers follow indexes 0 and 1 but not the last row.
                            if (idx < recitations.lastIndex) {
                                Divider(
                                    thickness = 1.dp,
                                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws one row: a cropped square thumbnail on the left, and the title with difficulty and an
 * optional word count on the right.
 */
@Composable
fun RecitationListItem(recitation: RecitationSnippet, articleViewModel: ArticleViewModel) {
    // Prefer the CDN address built from the object key; fall back to the original URL
    val thumbnail by remember(recitation.thumbnailUrl) {
        // remember is keyed on thumbnailUrl, so the address is worked out, and logged, only when
        // that URL changes and not on every recomposition. A null thumbnailUrl gives a null model,
        // so AsyncImage loads no picture.
        derivedStateOf {
            recitation.thumbnailUrl?.let { url ->
                articleViewModel.extractObjectKeyFromUrl(url)?.let { objectKey ->
                    val finalUrl = "https://media.example/$objectKey"
                    Log.d("调试-RecitationListDebug", "Rendering item '${recitation.title}', CDN Thumbnail URL: $finalUrl")
                    finalUrl
                } ?: run {
                    Log.w("调试-RecitationListDebug", "Could not extract object key from: $url. Using original URL.")
                    url
                }
            }
        }
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The image is fixed at 100dp and cropped to fill that square, so thumbnails of any aspect
        // ratio line up.
        AsyncImage(
            model = thumbnail,
            contentDescription = recitation.title,
            modifier = Modifier
                .size(100.dp)
                .clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the text column whatever width the image and spacer leave. A long title
        // is cut to two lines and ends with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = recitation.title,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    text = "难度: ${recitation.difficultyLevel}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary
                )
                // The word count label is added only when wordCount is non-null, so the difficulty
                // label can stand alone in the row.
                recitation.wordCount?.let {
                    Text(
                        text = "约 $it 词",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
