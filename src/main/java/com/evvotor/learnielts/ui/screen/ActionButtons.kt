/*
 * Draws the quiz's answer action row: a text button labelled "跳过" (skip) and an outlined button
 * whose label says the spelling was correct but not counted. The class holds the quiz's shared
 * snapshot state: results, index, failed attempts, recognized text, correctness flag, loading
 * status, reveal flag and failure counter. A click passes this state by reference to handleSkip or
 * handleReportAndPass, so any writes those handlers make recompose every composable reading the
 * same objects.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * The fields are state holders rather than plain values, so each click handler works on live quiz
 * state and not on a copy taken at construction. onFinish takes the results list and a string.
 */
internal class ActionButtons(
    private val questions: List<Pair<String, String>>,
    private val viewModel: DictionaryViewModel,
    private val onFinish: (List<Quad>, String) -> Unit,
    private val authViewModel: AuthViewModel,
    private val context: Context,
    private val results: SnapshotStateList<Quad>,
    private val currentIndex: MutableIntState,
    private val failedAttempts: SnapshotStateList<String>,
    private val recognizedText: MutableState<String>,
    private val isCurrentAnswerCorrect: MutableState<Boolean>,
    private val loadingStatus: MutableState<String?>,
    private val isWordRevealed: MutableState<Boolean>,
    private val consecutiveFailureCount: MutableIntState
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // The row uses 24 dp between buttons and 24 dp bottom padding, and centres both buttons
        // vertically.
        Row(
            modifier = Modifier.padding(bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Skip gets the same state as the report action, but not authViewModel or context.
            TextButton(onClick = { handleSkip(questions, viewModel, results, currentIndex, failedAttempts, onFinish, recognizedText, isCurrentAnswerCorrect, loadingStatus, isWordRevealed, consecutiveFailureCount) }) {
                Text("跳过", color = savanaTextSecondary, fontSize = 17.sp)
            }
            // Only this action passes authViewModel and the Android context on to its handler.
            OutlinedButton(
                onClick = { handleReportAndPass(questions, viewModel, failedAttempts, authViewModel, results, context, currentIndex, onFinish, recognizedText, isCurrentAnswerCorrect, loadingStatus, isWordRevealed, consecutiveFailureCount) },
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = candyBlue),
                border = BorderStroke(1.dp, candyBlue)
            ) { Text("未计入拼写但实际拼写正确", fontSize = 17.sp) }
        }
    }
}
