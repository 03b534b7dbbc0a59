/*
 * Shows the audiobook list held by AudioBookViewModel. It asks for a fetch when the screen enters
 * composition and draws a card per book. A tap passes that book's snippet to onBookSelected; both
 * the back arrow and system back call onBack.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.AudioBookSnippet
import com.evvotor.learnielts.viewmodel.AudioBookViewModel

/**
 * 有声书书单（当前内容小组下的 audio_books 清单）；点一本进入详情。
 */
@Composable
fun AudioBookListScreen(viewModel: AudioBookViewModel, onBookSelected: (AudioBookSnippet) -> Unit, onBack: () -> Unit) {
    val books by viewModel.audioBooks.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // The Unit key runs the fetch once each time the screen enters composition, not on
    // recompositions.
    LaunchedEffect(Unit) { viewModel.fetchAudioBookList() }
    // System back is handled here for as long as the screen is composed.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("有声书", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Like the article list, the empty text appears only after loading ends with no books.
        if (books.isEmpty() && !isLoading) {
            Text("暂无有声书", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // detail_oss_path is used as the item key. LazyColumn requires keys to be unique, so
            // two books with the same path would throw at layout.
            items(books, key = { it.detail_oss_path }) { book ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onBookSelected(book) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(book.bookName, fontWeight = FontWeight.Bold)
                        // Shows "author · narrator: reader", for example author A and reader B
                        // give "A · 朗读: B".
                        Text("${book.author} · 朗读: ${book.reader}", style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
                    }
                }
            }
        }
    }
}
