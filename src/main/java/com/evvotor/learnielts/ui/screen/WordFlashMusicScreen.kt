/*
 * Runs the word-flash flow in three stages using two remembered values: the chosen music, then a
 * session that pairs music with a word list. The home composable decides which screen to show from
 * those two values. A session takes priority over a chosen music, and each child's back callback
 * clears exactly one level. The music list screen collects the view model's music list and asks
 * the view model to load the manifest whenever that screen enters composition.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.evvotor.learnielts.viewmodel.WordFlashViewModel
import com.evvotor.learnielts.viewmodel.WordFlashViewModelFactory

/**
 * 单词快闪：先选背景音乐，再选单词源（WordFlashWordSourceScreen），然后随节拍闪词（WordFlashScreen）。
 * 返回键逐级后退，音乐列表再返回则离开。
 */
@Composable
fun WordFlashHomeScreen(authViewModel: AuthViewModel, dictionaryViewModel: DictionaryViewModel, onBack: () -> Unit) {
    // WordFlashViewModelFactory needs an Application, so the context is narrowed to the
    // application context before the cast.
    val application = LocalContext.current.applicationContext as Application
    // 与 WordFlashScreen 取到的是同一个实例（同一 ViewModelStoreOwner、同一类）
    val wordFlashViewModel: WordFlashViewModel = viewModel(
        factory = WordFlashViewModelFactory(application, dictionaryViewModel, authViewModel)
    )
    // While this is null, the music list is shown.
    var selectedMusic by remember { mutableStateOf<WordFlashMusicItem?>(null) }
    // A non-null session shows WordFlashScreen with its music (first) and words (second).
    var session by remember { mutableStateOf<Pair<WordFlashMusicItem, List<String>>?>(null) }
    // Delegated `by` locals cannot be smart-cast, so both are copied into plain vals that the when
    // branches and lambdas can use as non-null.
    val music = selectedMusic
    val current = session
    // While a session is running, this handler is disabled and does nothing. Otherwise back first
    // clears the music choice and only calls onBack from the bare music list.
    BackHandler(enabled = current == null) { if (music != null) selectedMusic = null else onBack() }

    when {
        // Leaving a session clears only session and keeps selectedMusic. For example, with music M
        // chosen and a session running, onBack returns to the word-source screen for M, not to the
        // music list.
        current != null -> WordFlashScreen(
            authViewModel, dictionaryViewModel, current.first, current.second,
            onBack = { session = null }
        )
        // The session stores the item passed by the callback, not the local music value.
        music != null -> WordFlashWordSourceScreen(
            authViewModel, music,
            onBack = { selectedMusic = null },
            onSourceSelected = { item, words -> session = item to words }
        )
        else -> WordFlashMusicScreen(wordFlashViewModel, onBack, onMusicSelected = { selectedMusic = it })
    }
}

/**
 * 背景音乐列表（wordflash.json 清单）；点一首进入单词源选择。
 */
@Composable
fun WordFlashMusicScreen(viewModel: WordFlashViewModel, onBack: () -> Unit, onMusicSelected: (WordFlashMusicItem) -> Unit) {
    val musicList by viewModel.musicList.collectAsState()
    // The key is Unit, so the load runs each time this screen enters composition. That includes
    // returning here after the music choice is cleared.
    LaunchedEffect(Unit) { viewModel.loadMusicManifest() }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WordFlashBackButton(onBack)
            Text("选择背景音乐", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // The placeholder sits above the empty LazyColumn, and it also shows while the manifest is
        // still loading.
        if (musicList.isEmpty()) Text("暂无音乐", Modifier.padding(16.dp))
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Lazy keys must be unique, so two items with the same musicUrl would make the list
            // throw.
            items(musicList, key = { it.musicUrl }) { item ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onMusicSelected(item) }) {
                    Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.MusicNote, contentDescription = null)
                        Text(item.musicName, Modifier.padding(start = 12.dp), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
