/*
 * Supplies the CET-6 exam screen's title and bottom bar using the shared Cet4Exam model and
 * Cet6ViewModel. The stage is given as a function, which is read when the bar's content is
 * composed. Submitting runs the same finalize, clean up, complete sequence as the CET-4 bar.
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
import com.evvotor.learnielts.viewmodel.Cet6ViewModel

// 顶栏标题：试卷加载前显示“加载中…”
@Composable
fun Cet6TestScreenTitle(currentExam: Cet4Exam?) {
    Text(text = currentExam?.examInfo?.title ?: "加载中…", maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/**
 * 底栏：前两个阶段进入下一部分；最后阶段交卷，先算分再交给 onTestComplete。试卷未加载时不显示。
 */
@Composable
fun Cet6BottomBar(
    currentExam: Cet4Exam?,
    cet6ViewModel: Cet6ViewModel,
    onTestComplete: () -> Unit,
    currentStage: () -> ExamStage,
    onNextStage: () -> Unit
) {
    // Returning early emits no bar while currentExam is null.
    if (currentExam == null) return
    BottomAppBar {
        val modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        // currentStage() is called inside the bar's content. If it reads Compose state, a stage
        // change recomposes this scope.
        if (currentStage() == ExamStage.READING_AND_TRANSLATION) {
            // Order matters: scores are finalized before the player is released and before
            // onTestComplete hands control away.
            Button(onClick = {
                cet6ViewModel.calculateAndFinalizeScores()
                cet6ViewModel.cleanupPlayerResources()
                onTestComplete()
            }, modifier = modifier) { Text("交卷") }
        } else {
            Button(onClick = onNextStage, modifier = modifier) { Text("进入下一部分") }
        }
    }
}
