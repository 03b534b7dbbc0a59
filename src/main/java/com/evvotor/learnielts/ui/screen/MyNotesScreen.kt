/*
 * Lists the user's saved article notes. produceState fetches them once through the article
 * repository, using the token from the view model's AuthViewModel. The state is null while loading
 * and then becomes a list; with no token it becomes an empty list and no request is made. Tapping
 * a card passes that note to onNoteClick.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.remote.MyNoteItem
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * 我的笔记：服务器上保存的全部文章笔记（notes/mine），点一条打开它的文章
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyNotesScreen(articleViewModel: ArticleViewModel, onBack: () -> Unit, onNoteClick: (MyNoteItem) -> Unit) {
    // System back behaves like the top bar's back button.
    BackHandler(onBack = onBack)
    // null 表示仍在加载；未登录时为空列表
    val notes by produceState<List<MyNoteItem>?>(null) {
        // The token is read once, when the producer starts. A login made while the screen is open
        // does not refetch until the screen re-enters composition.
        value = articleViewModel.authViewModel.token.value?.let { articleViewModel.articleRepository.getMyNotes(it) } ?: emptyList()
    }
    Scaffold(
        containerColor = SavanaBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("我的笔记") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SavanaBackground)
            )
        }
    ) { padding ->
        val list = notes
        // One centred Box covers both states: a spinner while null and "暂无笔记" when the list is
        // empty.
        if (list == null || list.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (list == null) CircularProgressIndicator() else Text("暂无笔记", color = Color.Gray)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items have no key, so cards are identified by position.
                items(list) { note ->
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable { onNoteClick(note) },
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            // A missing title falls back to "无标题" and missing content to an empty
                            // string, so every card keeps both lines.
                            Text(note.articleTitle ?: "无标题", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
                            Spacer(modifier = Modifier.height(4.dp))
                            Text(note.noteContent ?: "", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                        }
                    }
                }
            }
        }
    }
}
