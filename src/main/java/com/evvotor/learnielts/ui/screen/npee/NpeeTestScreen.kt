/*
 * Loads one paper by file name through NpeeViewModel and renders it as a lazy list of parts,
 * reading currentExam and isLoading as Compose state. Loading starts from a LaunchedEffect keyed
 * on testFileName, so it runs on entry and again only when a different file is passed. The submit
 * bar exists only once an exam is present. The list replaces the spinner only when loading has
 * finished and an exam is set.
 */
package com.evvotor.learnielts.ui.screen.npee

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.NpeeViewModel

/**
 * 考研英语一试卷：各部分（完形、阅读 A/B/C、写作）依次列出，底栏交卷（先算分再交给 onTestComplete）。
 */
@Composable
fun NpeeTestScreen(
    testFileName: String,
    npeeViewModel: NpeeViewModel,
    onBack: () -> Unit,
    onTestComplete: () -> Unit
) {
    val currentExam by npeeViewModel.currentExam.collectAsState()
    val isLoading by npeeViewModel.isLoading.collectAsState()

    BackHandler(onBack = onBack)
    // Keying on the file name stops recomposition from reloading the paper; a new name cancels the
    // old effect and loads again.
    LaunchedEffect(testFileName) { npeeViewModel.loadExam(testFileName) }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(currentExam?.examInfo?.title ?: "加载中…", maxLines = 1, overflow = TextOverflow.Ellipsis) })
        },
        bottomBar = {
            if (currentExam != null) BottomAppBar { Row { NpeeTestButton(npeeViewModel, onTestComplete) } }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Copied into a local val so the null check below smart-casts it for the list.
            val exam = currentExam
            if (isLoading || exam == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(24.dp)
                ) {
                    exam.parts.forEach { part ->
                        item(key = part.partId) { NpeePartItem(part, npeeViewModel) }
                    }
                }
            }
        }
    }
}
