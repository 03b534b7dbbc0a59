/*
 * Runs a staged exam screen: writing first, then listening, then reading and translation together.
 * Cet4TestScreen asks the view model to load the exam whenever the file name changes. It shows
 * only the parts whose partType matches the current stage, with a countdown sized from those
 * parts' totalTime in minutes. The stage moves forward when the countdown ends or when the bottom
 * bar calls its next-stage callback, and the last stage never moves on. Entering listening starts
 * audio playback, and leaving the screen by back press or by disposal releases the player's
 * resources.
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.Cet4ViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Cet4TestScreen(
    testFileName: String,
    authViewModel: AuthViewModel,
    cet4ViewModel: Cet4ViewModel,
    onBack: () -> Unit,
    onTestComplete: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application

    val exam by cet4ViewModel.currentExam.collectAsState()
    val isLoading by cet4ViewModel.isLoading.collectAsState()

    val listState = rememberLazyListState()
    // The stage starts at WRITING and changes only through proceedToNextStage.
    var currentStage by remember { mutableStateOf(ExamStage.WRITING) }

    // A back press releases the player before navigating away. The DisposableEffect below also
    // releases it on disposal, so cleanup can run twice on one exit.
    BackHandler {
        cet4ViewModel.cleanupPlayerResources()
        onBack()
    }

    // Keyed on the file name, so a different file reloads the exam but recomposition alone does
    // not.
    LaunchedEffect(testFileName) {
        cet4ViewModel.loadExam(testFileName)
    }

    // Runs on first composition and on every stage change; for WRITING neither branch applies. One
    // list state is shared by all stages, so entering reading scrolls back to the top instead of
    // keeping the listening offset.
    LaunchedEffect(currentStage) {
        if (currentStage == ExamStage.LISTENING) {
            cet4ViewModel.playListeningAudio()
        }
        if (currentStage == ExamStage.READING_AND_TRANSLATION) {
            listState.scrollToItem(0)
        }
    }

    DisposableEffect(Unit) {
        onDispose {
            cet4ViewModel.cleanupPlayerResources()
        }
    }

    // Transitions only go forward, so calling this twice from listening still ends at reading,
    // never past it.
    val proceedToNextStage = {
        when (currentStage) {
            ExamStage.WRITING -> {
                currentStage = ExamStage.LISTENING
            }
            ExamStage.LISTENING -> {
                currentStage = ExamStage.READING_AND_TRANSLATION
            }
            ExamStage.READING_AND_TRANSLATION -> {
                // Do nothing, this is the last stage
            }
        }
    }

    // Remembered per exam, but derivedStateOf also reads currentStage, so it recomputes on stage
    // changes too. A part that is missing counts as 0 minutes. For example, reading 40 plus
    // translation 30 gives 70 minutes, which becomes 4200 seconds below.
    val totalTimeForCurrentStage by remember(exam) {
        derivedStateOf {
            when (currentStage) {
                ExamStage.WRITING -> exam?.parts?.find { it.partType == "writing" }?.totalTime ?: 0
                ExamStage.LISTENING -> exam?.parts?.find { it.partType == "listening" }?.totalTime ?: 0
                ExamStage.READING_AND_TRANSLATION -> {
                    val readingTime = exam?.parts?.find { it.partType == "reading" }?.totalTime ?: 0
                    val translationTime = exam?.parts?.find { it.partType == "translation" }?.totalTime ?: 0
                    readingTime + translationTime
                }
            }
        }
    }

    Scaffold(
        topBar = { TopAppBar(title = { Cet4TestScreenTitle(exam = exam) }) },
        bottomBar = {
            Cet4TestScreenBottomBar(
                exam = exam,
                cet4ViewModel = cet4ViewModel,
                onTestComplete = onTestComplete,
                currentStage = currentStage,
                onNextStage = proceedToNextStage
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            if (!isLoading && exam != null) {
                Column(modifier = Modifier.fillMaxSize()){
                    // With a total of zero, no timer is shown, so the stage only advances through
                    // the bottom bar.
                    if (totalTimeForCurrentStage > 0) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The proceedToNextStage call reads currentStage when the timer
                            // finishes, not when it was created. The guard keeps the final stage's
                            // expiry from doing anything.
                            CountdownTimer(
                                key = currentStage, // Reset timer on stage change
                                totalSeconds = totalTimeForCurrentStage * 60L,
                                onFinish = {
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
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(24.dp)
                    ) {
                        // Each matching part becomes its own item keyed by partId; LazyColumn
                        // requires these keys to be unique among the shown items.
                        exam?.parts?.forEach { part ->
                            val shouldShow = when (currentStage) {
                                ExamStage.WRITING -> part.partType == "writing"
                                ExamStage.LISTENING -> part.partType == "listening"
                                ExamStage.READING_AND_TRANSLATION -> part.partType == "reading" || part.partType == "translation"
                            }

                            if (shouldShow) {
                                item(key = part.partId) {
                                    PartItem(part = part, cet4ViewModel = cet4ViewModel)
                                }
                            }
                        }
                    }
                }
            } else {
                // The spinner also stays up if loading finishes but exam is still null.
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }
}

@Composable
fun CountdownTimer(key: Any, totalSeconds: Long, onFinish: () -> Unit) {
    // Remembered per key, so a new stage restarts the count from totalSeconds. A new totalSeconds
    // under the same key does not reset it.
    var remainingSeconds by remember(key) { mutableStateOf(totalSeconds) }

    // The effect is cancelled when the key changes or the timer leaves composition, so onFinish
    // runs only after a full count. A non-positive total finishes at once.
    LaunchedEffect(key) {
        if (totalSeconds <= 0) {
            onFinish()
            return@LaunchedEffect
        }
        while (remainingSeconds > 0) {
            delay(1000L)
            remainingSeconds--
        }
        onFinish()
    }

    // For 4200 seconds this gives 70 and 0, shown as 70:00; totals of 100 minutes or more show
    // three minute digits.
    val minutes = remainingSeconds / 60
    val seconds = remainingSeconds % 60
    Text(
        text = "剩余时间: %02d:%02d".format(minutes, seconds),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleMedium
    )
}
