/*
 * WeeklyWordsScreen and DailyShortScreen each load through the article view model inside a
 * LaunchedEffect keyed on contentUrl. Both show LaunchStageLoading until their content is ready.
 * Both then render through the private LaunchStage layout: a title, a subtitle, a scrolling list
 * built by the caller's lambda, and a continue button.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.OpenAppWeeklyWordsResponse
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.ui.theme.CandyBlue
import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.viewmodel.ArticleViewModel

// 启动阶段：本周词汇与每日短文（contentUrl 为开屏配置给的内容）；内容缺失或加载失败时直接进入下一阶段

@Composable
fun WeeklyWordsScreen(articleViewModel: ArticleViewModel, contentUrl: String? = null, onContinue: () -> Unit) {
    // Local state filled by the effect. It stays null when the load is empty, because that path
    // leaves through onContinue instead.
    var weekly by remember { mutableStateOf<OpenAppWeeklyWordsResponse?>(null) }
    LaunchedEffect(contentUrl) {
        val loaded = articleViewModel.fetchWeeklyWords(contentUrl)
        // A null response and an empty word list are treated alike. For example, a response with
        // zero words calls onContinue and never sets weekly.
        if (loaded?.weeklyWords.isNullOrEmpty()) onContinue() else weekly = loaded
    }
    // Returning the loader's Unit ends this composable early while weekly is null.
    val words = weekly ?: return LaunchStageLoading()
    LaunchStage("本周词汇", words.publishDate, onContinue) {
        items(words.weeklyWords) { item ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(item.word, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = CandyBlue)
                    Text(item.title, style = MaterialTheme.typography.titleMedium)
                    item.source?.let { Text("来源：$it", style = MaterialTheme.typography.bodySmall, color = SavanaSecondaryText) }
                    item.pics?.let {
                        // Image paths go through ApiClient.contentUrl before loading, and an image
                        // is drawn only when pics is present.
                        AsyncImage(model = ApiClient.contentUrl(it), contentDescription = item.word, modifier = Modifier.fillMaxWidth().height(140.dp))
                    }
                    Text(item.text, style = MaterialTheme.typography.bodyMedium)
                    Text(item.translation, style = MaterialTheme.typography.bodyMedium, color = SavanaSecondaryText)
                }
            }
        }
    }
}

@Composable
fun DailyShortScreen(articleViewModel: ArticleViewModel, contentUrl: String? = null, onContinue: () -> Unit) {
    // The article comes from a flow held by the view model, so it can already hold a value before
    // this screen's fetch completes.
    val article by articleViewModel.shortArticle.collectAsState()
    // Guards against showing a value that was already in the flow before this screen's fetch
    // finished.
    var loaded by remember { mutableStateOf(false) }
    LaunchedEffect(contentUrl) {
        articleViewModel.fetchDailyShort(contentUrl)
        // Reads the flow's current value right after the fetch returns, so a null result skips to
        // the next stage.
        if (articleViewModel.shortArticle.value == null) onContinue() else loaded = true
    }
    // takeIf yields null until loaded is set, so the spinner shows even when article is already
    // non-null.
    val short = article?.takeIf { loaded } ?: return LaunchStageLoading()
    LaunchStage("每日短文", "${short.author} · ${short.source}", onContinue) {
        items(short.content) { sentence ->
            Column {
                Text(sentence.sentence, style = MaterialTheme.typography.bodyLarge)
                Text(sentence.translation, style = MaterialTheme.typography.bodyMedium, color = SavanaSecondaryText)
            }
        }
    }
}

@Composable
private fun LaunchStage(title: String, subtitle: String, onContinue: () -> Unit, content: LazyListScope.() -> Unit) {
    // The list takes the remaining height through weight, which keeps the continue button at the
    // bottom.
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = SavanaSecondaryText)
        LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
        // The same onContinue that the loaders use for skipping, so both paths lead to the next
        // stage.
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth()) { Text("继续") }
    }
}

@Composable
private fun LaunchStageLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
