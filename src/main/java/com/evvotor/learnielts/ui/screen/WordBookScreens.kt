/*
 * Contains the word-book screens. Three read-only lists share WordBookList and differ only in
 * title and words. The full word collection is fetched from authViewModel on entry and allows
 * deletion by swiping. The collection screen builds each row through MyWordcollectionItemContent,
 * and WordCollectionCard is a swipeable card that calls its onDelete when swiped from end to
 * start.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.remote.WordCollectionItem
import com.evvotor.learnielts.viewmodel.AuthViewModel

// 词本通用列表：标题、单词列表，空时显示提示
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun WordBookList(title: String, words: List<String>, onBack: () -> Unit) {
    Scaffold(topBar = {
        TopAppBar(title = { Text(title, fontWeight = FontWeight.Bold) }, navigationIcon = { MyWordcollectionBackButton(onBack) })
    }) { paddingValues ->
        if (words.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("这个单词本是空的") }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(16.dp)) {
                // There is no item key, so rows are identified by position and duplicate entries
                // in words are allowed.
                items(words) { word ->
                    ListItem(headlineContent = { Text(word, fontWeight = FontWeight.Bold) })
                    Divider()
                }
            }
        }
    }
}

/**
 * These three screens are thin wrappers that only supply the title and list to WordBookList.
 */
@Composable
fun LapsedWordsScreen(lapsedWords: List<String>, onBack: () -> Unit) = WordBookList("易错词本", lapsedWords, onBack)

@Composable
fun GraduatedWordsScreen(graduatedWords: List<String>, onBack: () -> Unit) = WordBookList("难词难句", graduatedWords, onBack)

@Composable
fun FamiliarWordsScreen(familiarWords: List<String>, onBack: () -> Unit) = WordBookList("熟词僻义", familiarWords, onBack)

// 整本词本：进入时从服务器拉取单词本，左滑删除
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyWordcollectionScreen(authViewModel: AuthViewModel, onBack: () -> Unit) {
    val items by authViewModel.myWordcollection.collectAsState()
    // Runs once per entry. The empty notice below shows whenever the collected list is empty,
    // including before the fetch fills it if the list starts empty.
    LaunchedEffect(Unit) { authViewModel.fetchMyWordcollection() }
    Scaffold(topBar = {
        TopAppBar(title = { Text("整本词本", fontWeight = FontWeight.Bold) }, navigationIcon = { MyWordcollectionBackButton(onBack) })
    }) { paddingValues ->
        if (items.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("这个单词本是空的") }
        } else {
            // Built from the current items and invoked for each row with the LazyItemScope
            // receiver and the row index.
            val itemContent = MyWordcollectionItemContent(items, authViewModel)
            LazyColumn(
                Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keyed by word, so each row's state follows its word after a deletion shifts
                // positions. Words must therefore be unique, because Compose rejects duplicate
                // keys.
                items(items.size, key = { items[it].word }) { index -> itemContent(this, index) }
            }
        }
    }
}

// 单词本卡片：左滑（从右向左）删除
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordCollectionCard(wordCollectionItem: WordCollectionItem, onDelete: () -> Unit) {
    // onDelete runs inside the confirmation check, and only an end-to-start swipe is accepted. Any
    // other target value returns false, and the swipe is not confirmed.
    val state = rememberSwipeToDismissBoxState(confirmValueChange = {
        if (it == SwipeToDismissBoxValue.EndToStart) onDelete()
        it == SwipeToDismissBoxValue.EndToStart
    })
    // Start-to-end dragging is turned off, so only the end-to-start background showing 删除 can be
    // revealed.
    SwipeToDismissBox(
        state = state,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().background(Color(0xFFFF6F91), RoundedCornerShape(16.dp)).padding(end = 20.dp),
                Alignment.CenterEnd
            ) { Text("删除", color = Color.White, fontWeight = FontWeight.Bold) }
        }
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            ListItem(
                headlineContent = { Text(wordCollectionItem.word, fontWeight = FontWeight.Bold) },
                supportingContent = { Text(wordCollectionItem.definition) }
            )
        }
    }
}
