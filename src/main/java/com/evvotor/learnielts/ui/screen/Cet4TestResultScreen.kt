/*
 * Displays a finished CET-4 mock test. Listening and reading scores are shown with one decimal and
 * summed on screen. The writing and translation answers are echoed back as text. A null score is
 * shown as a default-constructed Cet4Score, and both the button and system back call onBack.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.Cet4Score

/**
 * 真题模考成绩：听力、阅读为客观题得分；写作、翻译只回显作答，留待批改。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Cet4TestResultScreen(title: String, score: Cet4Score?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Scaffold(topBar = { TopAppBar(title = { Text(title) }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null score is replaced here, so every line below can read fields without null
            // checks.
            val s = score ?: Cet4Score()
            // %.1f keeps one decimal; for example, 7.5 shows as "7.5" and 14.0 as "14.0".
            Text("听力得分：%.1f".format(s.listeningScore), style = MaterialTheme.typography.titleMedium)
            Text("阅读得分：%.1f".format(s.readingScore), style = MaterialTheme.typography.titleMedium)
            // The total is computed here rather than stored. For example, 7.5 + 14.0 shows as
            // "21.5".
            Text("客观题合计：%.1f".format(s.listeningScore + s.readingScore), style = MaterialTheme.typography.titleLarge)
            // ifBlank treats an answer made only of spaces or line breaks as unanswered.
            Text("写作（待批改）：${s.writingAnswer.ifBlank { "未作答" }}")
            Text("翻译（待批改）：${s.translationAnswer.ifBlank { "未作答" }}")
            Button(onClick = onBack) { Text("返回试卷列表") }
        }
    }
}
