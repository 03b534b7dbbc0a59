/*
 * Runs a CET-6 exam as three stages in a fixed order: writing, then listening, then reading with
 * translation. The exam is loaded through the view model, and a spinner shows until it is present.
 * A local stage value decides which parts the list shows and how long the countdown runs, and it
 * triggers side effects: entering listening starts the audio, and entering reading scrolls the
 * list back to the top. The bottom bar gets a stage getter and the advance lambda, and player
 * resources are released both on a system back press and when the screen leaves composition.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.Cet6ViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Cet6TestScreen(
    testFileName: String,
    authViewModel: AuthViewModel,
    cet6ViewModel: Cet6ViewModel,
    onBack: () -> Unit,
    onTestComplete: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    val currentExam by cet6ViewModel.currentExam.collectAsState()
    val isLoading by cet6ViewModel.isLoading.collectAsState()
    val listState = rememberLazyListState()
    // The stage is held only with remember, so it starts again at WRITING whenever this screen
    // enters composition anew.
    var currentStage by remember { mutableStateOf(ExamStage.WRITING) }

    // The player is released before navigating back; the DisposableEffect below also releases it
    // on disposal, so both exit paths call cleanup.
    BackHandler {
        cet6ViewModel.cleanupPlayerResources()
        onBack()
    }

    // This is keyed on the file name, so the exam reloads only when a different test file is
    // passed in.
    LaunchedEffect(testFileName) {
        cet6ViewModel.loadExam(testFileName)
    }

    // This runs on every stage change, including the first composition with WRITING, where neither
    // branch applies. The scroll reset matters because the list keeps its position while its items
    // are replaced by the new stage's parts.
    LaunchedEffect(currentStage) {
        if (currentStage == ExamStage.LISTENING) {
            cet6ViewModel.playListeningAudio()
        }
        if (currentStage == ExamStage.READING_AND_TRANSLATION) {
            listState.scrollToItem(0)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            cet6ViewModel.cleanupPlayerResources()
        }
    }

    // Moves one step forward per call; on the last stage it does nothing, so extra calls are
    // harmless.
    val proceedToNextStage = {
        when (currentStage) {
            ExamStage.WRITING -> currentStage = ExamStage.LISTENING
            ExamStage.LISTENING -> currentStage = ExamStage.READING_AND_TRANSLATION
            ExamStage.READING_AND_TRANSLATION -> {}
        }
    }
    
    // The remember is keyed on the exam, and derivedStateOf reads currentStage, so the value is
    // recomputed on either change. A missing part counts as 0. The reading stage adds both parts,
    // e.g. 40 + 30 gives 70.
    val totalTimeForCurrentStage by remember(currentExam) {
        derivedStateOf {
            when (currentStage) {
                ExamStage.WRITING -> currentExam?.parts?.find { it.partType == "writing" }?.totalTime ?: 0
                ExamStage.LISTENING -> currentExam?.parts?.find { it.partType == "listening" }?.totalTime ?: 0
                ExamStage.READING_AND_TRANSLATION -> (currentExam?.parts?.find { it.partType == "reading" }?.totalTime ?: 0) + (currentExam?.parts?.find { it.partType == "translation" }?.totalTime ?: 0)
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Cet6TestScreenTitle(currentExam = currentExam) }) },
        bottomBar = { Cet6BottomBar(currentExam, cet6ViewModel, onTestComplete, { currentStage }, proceedToNextStage) }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // If the exam stays null after loading, the spinner stays up.
            if (isLoading || currentExam == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // With a total of 0, no timer row is shown, so the stage can only be advanced
                    // from outside the timer.
                    if (totalTimeForCurrentStage > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                             // The total is in minutes and is converted to seconds here, e.g. 70 ×
                             // 60 = 4200. The stage is passed as the key.
                             CountdownTimer(
                                key = currentStage,
                                totalSeconds = totalTimeForCurrentStage * 60L,
                                onFinish = {
                                    // The last stage does not advance automatically
                                    if (currentStage != ExamStage.READING_AND_TRANSLATION) {
                                        proceedToNextStage()
                                    }
                                }
                            )
                        }
                    }
                    
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Every part is checked against the current stage, and only matching parts
                        // become items. Their partId values serve as LazyColumn keys, which must
                        // not repeat within one list.
                        currentExam?.parts?.forEach { part ->
                            val shouldShowPart = when (currentStage) {
                                ExamStage.WRITING -> part.partType == "writing"
                                ExamStage.LISTENING -> part.partType == "listening"
                                ExamStage.READING_AND_TRANSLATION -> part.partType == "reading" || part.partType == "translation"
                            }

                            if (shouldShowPart) {
                                item(key = part.partId) {
                                    Cet6PartItem(part = part, model = cet6ViewModel)(this)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
