/*
 * Summarises test attempts by word: each distinct word counts once and counts as correct if any of
 * its attempts was correct. It shows the score with a percentage, then one row per word never
 * answered correctly, then a full-width retry button.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TestResultScreen(
    results: List<Quad>,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    retryButtonText: String = "重试"
) {
    // The system back gesture calls the same onBack as the top-bar arrow.
    BackHandler(onBack = onBack)

    // distinct words shown
    val allWords = results.map { it.word }.distinct()
    val total = allWords.size

    // a word counts as correct if any of its attempts was correct
    val correctCount = results.filter { it.correct }.map { it.word }.distinct().toSet().size
    // Integer division rounds down, so 2 of 3 gives 200 / 3 = 66. An empty result list shows 0
    // instead of dividing by zero.
    val percent = if (total > 0) (correctCount * 100 / total) else 0

    // A word that was wrong once and right later is excluded, because any correct attempt removes
    // it.
    val wrongWords = allWords.toSet() - results.filter { it.correct }.map { it.word }.distinct().toSet()
    // distinctBy keeps only the first attempt in result order for each word, so each wrong word
    // appears once.
    val incorrectResultsToShow = results.filter { it.word in wrongWords }.distinctBy { it.word }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("测试结果") },
                navigationIcon = { IconButton(onClick = onBack) { Text("←") } }
            )
        }
    ) { paddingValues: PaddingValues ->
        Column(Modifier.fillMaxSize().padding(paddingValues).padding(16.dp)) {
            Text("正确：${correctCount} / $total   正确率：${percent}%")
            Spacer(Modifier.height(16.dp))
            // weight(1f) gives the list the leftover height, which keeps the retry button on
            // screen below a long list.
            LazyColumn(Modifier.weight(1f)) {
                items(incorrectResultsToShow) { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                        Text(r.word, modifier = Modifier.weight(1f))
                        Text(if (r.correct) "正确" else "错误")
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Button(onClick = onRetry, modifier = Modifier.fillMaxWidth()) { Text(retryButtonText) }
        }
    }
}
