/*
 * Loads the listen list when the screen enters and renders it as clickable cards. An empty-state
 * line shows only once loading has ended with no items.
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
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.viewmodel.ListenViewModel

/**
 * 精听列表（当前内容小组下的 listens 清单）；点一项进入详情。
 */
@Composable
fun ListenListScreen(viewModel: ListenViewModel, onItemSelected: (ListenItem) -> Unit, onBack: () -> Unit) {
    // Both flows are collected here, so the list and the empty-state check recompose with the view
    // model.
    val listens by viewModel.listenList.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Keyed on Unit, so the fetch runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.fetchListenList() }
    // System back and the toolbar arrow both call onBack, so the caller decides where to go.
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("精听", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Checking isLoading avoids flashing the empty text while the first fetch runs. The
        // LazyColumn below is still composed, just empty.
        if (listens.isEmpty() && !isLoading) {
            Text("暂无精听内容", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Items are keyed by id, so ids must be unique in the list; LazyColumn throws on
            // duplicate keys.
            items(listens, key = { it.id }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onItemSelected(item) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(item.title, fontWeight = FontWeight.Bold)
                        // A missing source still takes a row, shown as empty text rather than
                        // being dropped.
                        Text(item.source ?: "", style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
                    }
                }
            }
        }
    }
}
