/*
 * Two list screens backed by ArticleViewModel flows: the writing prompts and the user's own
 * submitted writings. Each screen collects its flow, starts the matching fetch when it enters
 * composition and sends back presses to onBack. A prompt card hands its snippet to
 * onPromptSelected. A submission card shows the prompt title, the formatted submit time, the essay
 * and its correction.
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
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 写作练习题目（当前内容小组下的 writing 清单）；点一题进入写作，右上角进入我的作文。
 */
@Composable
fun WritingListScreen(
    articleViewModel: ArticleViewModel,
    onPromptSelected: (ArticleSnippet) -> Unit,
    onNavigateToMyWritings: () -> Unit,
    onBack: () -> Unit
) {
    val prompts by articleViewModel.writingPrompts.collectAsState()
    // Runs again each time this screen re-enters composition, for example after returning from a
    // prompt.
    LaunchedEffect(Unit) { articleViewModel.fetchWritingPrompts() }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            // weight(1f) lets the title take the free width, which pushes the 我的作文 button to the
            // end of the row.
            Text("写作练习", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onClick = onNavigateToMyWritings) { Text("我的作文") }
        }
        // This placeholder also shows while the first fetch is still in flight.
        if (prompts.isEmpty()) {
            Text("暂无写作题目", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // Prompt ids are used as lazy keys and must be unique within the list.
            items(prompts, key = { it.id }) { prompt ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp).clickable { onPromptSelected(prompt) }) {
                    Column(Modifier.padding(12.dp)) {
                        Text(prompt.title ?: "", fontWeight = FontWeight.Bold)
                        // The source line is shown only when a source is present.
                        prompt.source?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText) }
                    }
                }
            }
        }
    }
}

/**
 * 我的作文（GET writing/submissions）：每篇的题目、提交时间、正文与批改。
 */
@Composable
fun MyWritingsScreen(articleViewModel: ArticleViewModel, onBack: () -> Unit) {
    val writings by articleViewModel.myWritings.collectAsState()
    // Refetched on every entry, so a newly corrected essay shows up after navigating back here.
    LaunchedEffect(Unit) { articleViewModel.fetchMyWritings() }
    BackHandler { onBack() }
    // Rebuilt on every recomposition, using the device's default locale and time zone.
    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    Column(Modifier.fillMaxSize().background(savanaBackground)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text("我的作文", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        if (writings.isEmpty()) {
            Text("还没有提交过作文", Modifier.padding(16.dp), color = savanaSecondaryText)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // No key is given, so items are tracked by position.
            items(writings) { writing ->
                Card(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                    Column(Modifier.padding(12.dp)) {
                        Text(writing.promptTitle, fontWeight = FontWeight.Bold)
                        // DateFormat.format accepts a Date or a millisecond Number and throws
                        // IllegalArgumentException for any other type.
                        Text(dateFormat.format(writing.submittedAt), style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
                        Text(writing.content, Modifier.padding(vertical = 6.dp))
                        // A null correction shows a placeholder instead of an empty line.
                        Text(writing.correctionFeedback ?: "暂无批改", color = savanaText)
                    }
                }
            }
        }
    }
}
