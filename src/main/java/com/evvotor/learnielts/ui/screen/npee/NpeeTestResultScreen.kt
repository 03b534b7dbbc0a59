/*
 * Shows a finished paper's results from a Cet4Score: the objective total as a number, then both
 * writing answers echoed back unmarked. The system back gesture and the button both leave through
 * the same onBack.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.Cet4Score

/**
 * 考研成绩：客观题（完形 0.5 分/题，阅读 2 分/题）合计；写作 A（-1）、B（-2）只回显作答，留待批改。
 */
@Composable
fun NpeeTestResultScreen(score: Cet4Score?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Scaffold(topBar = { TopAppBar(title = { Text("考研英语成绩") }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null score still renders, using a default-constructed Cet4Score, so the screen
            // needs no separate empty state.
            val s = score ?: Cet4Score()
            // One decimal place keeps cloze half-points visible, e.g. 37.5 prints as 37.5 and 40
            // as 40.0.
            Text("客观题得分：%.1f".format(s.readingScore), style = MaterialTheme.typography.titleLarge)
            // A blank or whitespace-only answer shows the not-answered placeholder instead of an
            // empty line.
            Text("写作 A（待批改）：${s.writingAnswer.ifBlank { "未作答" }}")
            Text("写作 B（待批改）：${s.translationAnswer.ifBlank { "未作答" }}")
            Button(onClick = onBack) { Text("返回试卷列表") }
        }
    }
}
