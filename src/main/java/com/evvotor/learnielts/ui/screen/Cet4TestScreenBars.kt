/*
 * Supplies the CET-4 exam screen's title and bottom bar from the exam and stage the caller passes
 * in. The bar keeps no stage of its own; moving forward is left to onNextStage, and finishing is
 * left to onTestComplete.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.Cet4Exam
import com.evvotor.learnielts.viewmodel.Cet4ViewModel

// 顶栏标题：试卷加载前显示“加载中…”
@Composable
fun Cet4TestScreenTitle(exam: Cet4Exam?) {
    // Also shows the loading text when the exam is loaded but has no examInfo or title.
    Text(text = exam?.examInfo?.title ?: "加载中…", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * 底栏：前两个阶段进入下一部分；最后阶段交卷，先算分再交给 onTestComplete。试卷未加载时不显示。
 */
@Composable
fun Cet4TestScreenBottomBar(
    exam: Cet4Exam?,
    cet4ViewModel: Cet4ViewModel,
    onTestComplete: () -> Unit,
    currentStage: ExamStage,
    onNextStage: () -> Unit
) {
    // Returning early emits no BottomAppBar at all, so no bottom space is taken while the exam is
    // null.
    if (exam == null) return
    BottomAppBar {
        val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        // Only READING_AND_TRANSLATION shows the submit button; every other stage shows the
        // next-part button.
        if (currentStage == ExamStage.READING_AND_TRANSLATION) {
            // Scores are finalized and player resources released before onTestComplete runs, so
            // the next screen sees final scores.
            Button(onClick = {
                cet4ViewModel.calculateAndFinalizeScores()
                cet4ViewModel.cleanupPlayerResources()
                onTestComplete()
            }, modifier = modifier) { Text("交卷") }
        } else {
            Button(onClick = onNextStage, modifier = modifier) { Text("进入下一部分") }
        }
    }
}
