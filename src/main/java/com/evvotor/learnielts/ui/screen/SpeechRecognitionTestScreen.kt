/*
 * Runs a spoken vocabulary quiz in which each question's Chinese meaning is shown and the user
 * holds the mic button to record the English word; releasing the button hands the audio file to
 * submitRecording, which updates this screen through the state holders passed to it.
 * SpeechRecognitionTestScreen owns all per-question state and the results list. RippleMicButton
 * turns a press into start and a release into stop-and-submit. TopGradientProgressBar,
 * QuestionCard, ResultDisplayArea and StatusPill only render the values given to them. The next
 * button, skip and report-and-pass all go through moveToNext, which resets per-question state or,
 * on the last question, passes the results to onFinish.
 */
package com.evvotor.learnielts.ui.screen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.evvotor.learnielts.ui.theme.CandyBlue
import com.evvotor.learnielts.ui.theme.CandyGreen
import com.evvotor.learnielts.ui.theme.CandyPink
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.ui.theme.SavanaMint
import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.ui.theme.SavanaText
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Only the first element of each question pair is read here, as the target word. The whole list,
 * sessionId and both view models are forwarded to submitRecording. onFinish receives the live
 * results list together with the fixed tag "speech_recognition_test".
 */
@Composable
fun SpeechRecognitionTestScreen(
    context: Context,
    questions: List<Pair<String, String>>,
    viewModel: DictionaryViewModel,
    authViewModel: AuthViewModel,
    sessionId: Int?,
    onFinish: (List<Quad>, String) -> Unit,
    onBack: () -> Unit
) {
    // Hardware back goes to the same onBack as the toolbar arrow. A recording still running at
    // that point is stopped by the DisposableEffect below when the screen leaves composition.
    BackHandler {
        onBack()
    }
    // The holder is kept apart from the by-delegate because submitRecording needs the holder
    // object itself. Both name one state, so writes made from the coroutine recompose this screen.
    val currentIndexState = remember { mutableIntStateOf(0) }
    var currentIndex by currentIndexState
    // Survives recomposition and collects one entry per finished question. handleSkip and
    // handleReportAndPass append here, and submitRecording gets this same list.
    val results = remember { mutableStateListOf<Quad>() }
    val scope = rememberCoroutineScope()
    
    // Audio Recorder
    val recorder = remember { AudioRecorder(context) }
    // Flipped only next to a recorder call in startRecording, stopAndSubmit and onDispose, so it
    // stays in step with the recorder.
    var isRecording by remember { mutableStateOf(false) }
    // Keyed on Unit, so onDispose runs only when the screen leaves composition. If the user
    // navigates away while holding the mic, the recorder is stopped and its returned file is
    // ignored, so nothing is submitted.
    DisposableEffect(Unit) {
        onDispose {
            if (isRecording) {
                recorder.stopRecording()
                isRecording = false
            }
        }
    }
    // Null text means no attempt yet, and ResultDisplayArea shows dashes for it. For the
    // correctness flag, only true counts as correct; null means not judged yet.
    val recognizedTextState = remember { mutableStateOf<String?>(null) }
    var recognizedText by recognizedTextState
    val isCurrentAnswerCorrectState = remember { mutableStateOf<Boolean?>(null) }
    var isCurrentAnswerCorrect by isCurrentAnswerCorrectState
    // loadingStatus also acts as a mode flag. Null hides the pill, the listening text keeps the
    // mic active, and any other value disables the mic (see isProcessing).
    val loadingStatusState = remember { mutableStateOf<String?>(null) }
    var loadingStatus by loadingStatusState
    val isWordRevealedState = remember { mutableStateOf(false) }
    var isWordRevealed by isWordRevealedState
    // Read here only to show skip and report once it reaches 2, and reset here by moveToNext.
    // Every other change comes through the holder passed to submitRecording.
    val consecutiveFailureCountState = remember { mutableIntStateOf(0) }
    var consecutiveFailureCount by consecutiveFailureCountState
    // Strings for the current word, sent along with the recognition-error report. Nothing in this
    // screen adds to it; moveToNext clears it.
    val failedAttempts = remember { mutableStateListOf<String>() }

    // getOrNull keeps an empty or exhausted list from throwing here. The word then becomes an
    // empty string, which gives ResultDisplayArea zero dashes.
    val currentQuestion = questions.getOrNull(currentIndex)
    val currentWord = currentQuestion?.first ?: ""
    val rawDefinition = viewModel.getDefinition(currentWord)
    // The prompt uses simplify and falls back to a fixed placeholder. The entries stored by skip
    // and report use extract with an empty fallback instead, so the card text and the recorded
    // meaning come from different routines.
    val currentChineseMeaning = ChineseDefinitionExtractor.simplify(rawDefinition) ?: "无中文释义"
    
    // Example: at index 2 of 5 questions, progress is 3/5 = 0.6, so the bar is already full on the
    // last question. An empty list yields 0 instead of dividing by zero.
    val progress = if (questions.isNotEmpty()) (currentIndex + 1).toFloat() / questions.size else 0f

    // Only a denial is handled, by showing a status message. After a grant nothing starts by
    // itself, and the user has to press the mic again to record.
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (!isGranted) loadingStatus = "需要录音权限"
    }

    // The isRecording guard stops a repeated press from restarting the recorder. State changes
    // only if startRecording returns a file; on null the mic stays idle. The previous result and
    // verdict are cleared so they disappear while listening.
    val startRecording: () -> Unit = {
        if (!isRecording) {
            val file = recorder.startRecording()
            if (file != null) {
                isRecording = true
                recognizedText = null
                isCurrentAnswerCorrect = null
                loadingStatus = "正在聆听..."
            }
        }
    }

    // Runs on release. isRecording is cleared before the file is checked, so the UI leaves
    // recording mode even when the clip is rejected. If isRecording is already false, as after a
    // press that only asked for permission, this does nothing.
    val stopAndSubmit: () -> Unit = {
        if (isRecording) {
            val file = recorder.stopRecording()
            isRecording = false
            
            // A null file is treated as too short. The message shows for 2000 ms and is then
            // cleared from a screen-scoped coroutine. While it shows, isProcessing is true and the
            // mic ignores presses.
            if (file == null) {
                // Too short
                loadingStatus = "❌ 录音时间太短"
                scope.launch {
                    delay(2000)
                    loadingStatus = null
                }
            } else {
                // The coroutine runs in rememberCoroutineScope, which is cancelled when the screen
                // leaves composition, so a submission still in progress stops with the screen.
                scope.launch {
                    // The state holders are passed so the suspending submission can update this
                    // screen's state from the coroutine. It also gets the shared failedAttempts and
                    // results lists to append to directly.
                    submitRecording(
                        questions, viewModel, sessionId, authViewModel, file,
                        failedAttempts, results,
                        loadingStatus = loadingStatusState,
                        currentIndex = currentIndexState,
                        recognizedText = recognizedTextState,
                        isCurrentAnswerCorrect = isCurrentAnswerCorrectState,
                        isWordRevealed = isWordRevealedState,
                        consecutiveFailureCount = consecutiveFailureCountState
                    )
                }
            }
        }
    }

    // Resets every per-question field so the next word starts blank. On the last index it instead
    // hands results to onFinish and leaves the state as it is. Example: with 3 questions, index 1
    // advances to 2, and a call at index 2 finishes.
    val moveToNext = {
        if (currentIndex < questions.size - 1) {
            currentIndex++
            recognizedText = null
            isCurrentAnswerCorrect = null
            loadingStatus = null
            isWordRevealed = false
            consecutiveFailureCount = 0
            failedAttempts.clear()
        } else {
            onFinish(results, "speech_recognition_test")
        }
    }

    // Sends the word and a copy of the failed attempts to authViewModel, records the word with
    // REPORTED_PASS and true, shows a toast, then advances. toList() takes a snapshot, so the
    // clear() in moveToNext does not empty what was reported.
    val handleReportAndPass: () -> Unit = {
        val word = questions[currentIndex].first
        val rawDef = viewModel.getDefinition(word)
        val chineseMeaning = ChineseDefinitionExtractor.extract(rawDef) ?: ""
        
        // 1. Report the recognition error
        authViewModel.reportRecognitionError(word, failedAttempts.toList())
        
        // 2. Mark as Pass and Move
        results.add(Quad(word, chineseMeaning, "REPORTED_PASS", true))
        Toast.makeText(context, "已反馈，系统将优化该词识别", Toast.LENGTH_SHORT).show()
        moveToNext()
    }

    // Same bookkeeping as handleReportAndPass but without a report. The entry carries SKIPPED and
    // false, where report-and-pass stores true. Both read questions[currentIndex] and are
    // reachable only from the buttons shown after two failures.
    val handleSkip: () -> Unit = {
        val word = questions[currentIndex].first
        val rawDef = viewModel.getDefinition(word)
        val chineseMeaning = ChineseDefinitionExtractor.extract(rawDef) ?: ""
        
        results.add(Quad(word, chineseMeaning, "SKIPPED", false))
        moveToNext()
    }

    Scaffold(
        containerColor = SavanaBackground
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The back arrow is pinned to the start edge and the title is centred on its own
            // inside the same Box, so the title's width does not move the arrow.
            Box(
                modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)
            ) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = SavanaSecondaryText)
                }
                Text("读词填空", style = MaterialTheme.typography.titleMedium.copy(color = SavanaText, fontSize = 18.sp, fontWeight = FontWeight.Bold), modifier = Modifier.align(Alignment.Center))
            }

            // Passes the 1-based question number for the label, next to the fraction computed
            // above.
            TopGradientProgressBar(currentIndex + 1, questions.size, progress)

            val scrollState = rememberScrollState()
            // Only this middle column scrolls. weight(1f) gives it the remaining height, which
            // keeps the header, progress bar and mic controls fixed in place.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                
                QuestionCard(currentChineseMeaning, "请大声读出对应的英文单词")
                
                Spacer(modifier = Modifier.height(32.dp))
                
                ResultDisplayArea(currentWord.length, recognizedText, isCorrect = isCurrentAnswerCorrect)
                
                // The target word appears only while isWordRevealed is true. This screen only ever
                // resets it to false, so revealing it depends on the holder passed to
                // submitRecording.
                AnimatedVisibility(
                    visible = isWordRevealed,
                    enter = fadeIn() + scaleIn(),
                    exit = fadeOut()
                ) {
                    Text(text = currentWord, color = CandyPink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }

                Spacer(modifier = Modifier.height(24.dp))

                // During the exit animation loadingStatus is already null, so the empty fallback
                // supplies text while the pill fades out.
                AnimatedVisibility(visible = loadingStatus != null) {
                    StatusPill(loadingStatus ?: "")
                }
            }

            Box(
                modifier = Modifier.fillMaxWidth().padding(bottom = 48.dp),
                contentAlignment = Alignment.Center
            ) {
                // Once the answer is marked correct, the recording controls are replaced by a
                // next/finish button, so no further recording can start for this word.
                if (isCurrentAnswerCorrect == true) {
                    Button(
                        onClick = { moveToNext() },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 40.dp).height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CandyGreen),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp)
                    ) {
                        // Uses the same index check as moveToNext, so the label matches the branch
                        // the click will take.
                        Text(
                            text = if (currentIndex < questions.size - 1) "下一题" else "完成",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                } else {
                    // Recording Controls
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // 显式关联失败次数，增加“跳过”和“反馈”入口
                        AnimatedVisibility(
                            visible = consecutiveFailureCount >= 2,
                            enter = fadeIn() + slideInVertically(),
                            exit = fadeOut() + slideOutVertically()
                        ) {
                            // Skip stores a failed entry. Report-and-pass stores a passed entry
                            // and also files a recognition-error report.
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                TextButton(onClick = { handleSkip() }) {
                                    Text("跳过", color = SavanaSecondaryText)
                                }
                                TextButton(onClick = { handleReportAndPass() }) {
                                    Text("反馈并通过", color = CandyBlue)
                                }
                            }
                        }

                        // The listening text must keep the mic active so that the release can
                        // still be detected. Any other status, such as a submission message or the
                        // too-short notice, makes RippleMicButton skip gesture detection.
                        val isProcessing = loadingStatus != null && loadingStatus != "正在聆听..."
                        
                        RippleMicButton(
                            isRecording = isRecording,
                            isProcessing = isProcessing,
                            onLongPressStart = {
                                when (PackageManager.PERMISSION_GRANTED) {
                                    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) -> {
                                        startRecording()
                                    }
                                    else -> {
                                        requestPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                    }
                                }
                            },
                            onLongPressEnd = { stopAndSubmit() }
                        )
                        
                        Spacer(modifier = Modifier.height(16.dp))
                        // Hint text follows isRecording, so it changes the moment the recorder
                        // starts or stops.
                        Text(
                            text = if (isRecording) "松开 结束录音" else "按住 读出单词",
                            color = SavanaSecondaryText,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * progress is a fraction from 0 to 1, and fillMaxWidth(progress) fills that share of the track;
 * for example, 0.6 fills 60%. current and total are only printed.
 */
@Composable
fun TopGradientProgressBar(current: Int, total: Int, progress: Float) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color.LightGray.copy(alpha = 0.3f))
        ) {
            // Clipped with the same 5dp radius as the track, so the filled end stays rounded at
            // any fraction.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(Brush.horizontalGradient(listOf(SavanaMint, CandyGreen)))
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "题目 $current / $total",
            color = SavanaSecondaryText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The meaning text is centred and uses a 36sp line height, so long meanings wrap into even lines
 * under the subtitle.
 */
@Composable
fun QuestionCard(chineseMeaning: String, subTitle: String) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                16.dp,
                RoundedCornerShape(24.dp),
                ambientColor = SavanaText.copy(alpha = 0.1f),
                spotColor = SavanaText.copy(alpha = 0.1f)
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
    ) {
        Column(
            modifier = Modifier.padding(30.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = subTitle,
                color = SavanaSecondaryText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = chineseMeaning,
                color = SavanaText,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 36.sp
            )
        }
    }
}

/**
 * The fixed 60dp height keeps the layout from jumping when it switches between dashes and
 * recognized text.
 */
@Composable
fun ResultDisplayArea(wordLength: Int, recognizedText: String?, isCorrect: Boolean?) {
    Box(
        modifier = Modifier.fillMaxWidth().height(60.dp),
        contentAlignment = Alignment.Center
    ) {
        // Green only when isCorrect is true. Both false and null (not yet judged) show pink.
        if (recognizedText != null) {
            Text(
                text = recognizedText,
                color = if (isCorrect == true) CandyGreen else CandyPink,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaterialTheme.typography.displayMedium.fontFamily
            )
        } else {
            // One placeholder dash per letter of the target word
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Example: a five-letter word gives five 18dp dashes spaced 6dp apart. The 10dp
                // offset moves them below the box centre, like an underline.
                repeat(wordLength) {
                    Box(
                        modifier = Modifier
                            .width(18.dp)
                            .height(4.dp)
                            .offset(y = 10.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color.Gray.copy(alpha = 0.3f))
                    )
                }
            }
        }
    }
}

/**
 * A spinner is shown when the status contains "..." or the other marker literal. For example, the
 * listening text ends in "..." and gets one, while the too-short and permission messages contain
 * neither and show text only.
 */
@Composable
fun StatusPill(status: String) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(CandyBlue.copy(alpha = 0.1f))
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (status.contains("...") || status.contains("识别")) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = CandyBlue,
                strokeWidth = 2.dp
            )
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text(
            text = status,
            color = CandyBlue,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
fun RippleMicButton(
    isRecording: Boolean,
    isProcessing: Boolean,
    onLongPressStart: () -> Unit,
    onLongPressEnd: () -> Unit
) {
    // While recording, the button springs to 1.2x with damping 0.5, so it overshoots slightly
    // before settling.
    val scale by animateFloatAsState(
        targetValue = if (isRecording) 1.2f else 1f,
        animationSpec = spring(dampingRatio = 0.5f),
        label = "scale"
    )
    val infiniteTransition = rememberInfiniteTransition(label = "ripple")
    // Both ripple values share one transition with the same 1500 ms linear restart, so size and
    // fade stay in step. At the midpoint the ripple is 1.5x with alpha 0.25, and the drawn alpha
    // is that times 0.3, which is 0.075.
    val rippleAlpha by infiniteTransition.animateFloat(
        initialValue = 0.5f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "alpha"
    )
    val rippleScale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(1500, easing = LinearEasing), RepeatMode.Restart),
        label = "scale"
    )

    // The ripple Box comes first so it is drawn behind the button, and it exists only while
    // recording.
    Box(contentAlignment = Alignment.Center) {
        if (isRecording) {
            Box(
                modifier = Modifier
                    .size(90.dp)
                    .scale(rippleScale)
                    .clip(CircleShape)
                    .background(CandyBlue.copy(alpha = rippleAlpha * 0.3f))
            )
        }

        // scale is applied before shadow, clip and background, so all three are drawn at the
        // animated size.
        Box(
            modifier = Modifier
                .size(90.dp)
                .scale(scale)
                .shadow(10.dp, CircleShape, spotColor = CandyBlue.copy(alpha = 0.4f))
                .clip(CircleShape)
                .background(if (isRecording) CandyBlue else Color.White)
                .pointerInput(isProcessing) {
                    // tryAwaitRelease returns on release or on cancellation, and onLongPressEnd
                    // runs in both cases, so a cancelled press still stops and submits the
                    // recording.
                    if (!isProcessing) {
                        // Press starts recording, release stops and submits
                        detectTapGestures(
                            onPress = {
                                onLongPressStart()
                                tryAwaitRelease()
                                onLongPressEnd()
                            }
                        )
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The icon colour inverts with the background so it stays visible in both states.
            Icon(
                Icons.Default.Mic,
                contentDescription = "Record",
                modifier = Modifier.size(40.dp),
                tint = if (isRecording) Color.White else CandyBlue
            )
        }
    }
}
