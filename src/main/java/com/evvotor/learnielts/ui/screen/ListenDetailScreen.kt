/*
 * Shows the detail screen for one listening item: a 16:9 video area above either a synchronized
 * subtitle list or a paged multiple-choice test, with a full-screen countdown overlay on top.
 * Every piece of state comes from ListenViewModel flows through collectAsState, and every user
 * action (back, seek, answer, replay, starting a test) is passed back to the view model. The
 * composables keep only their own scroll and pager positions. When the item changes, the screen
 * loads the text track and prepares media, and the view model's isTestMode flag decides which
 * lower panel and which top-bar actions appear.
 */
package com.evvotor.learnielts.ui.screen

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.data.model.ListenTest
import com.evvotor.learnielts.data.model.SentenceData
import com.evvotor.learnielts.viewmodel.ListenViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ListenDetailScreen(
    item: ListenItem,
    listenViewModel: ListenViewModel,
    onBack: () -> Unit,
    onNavigateToFollowRead: (ListenItem) -> Unit
) {
    // Each collected flow triggers a recomposition when it changes; while videoUriToPlay is null
    // the player area shows only a spinner.
    val videoUriToPlay by listenViewModel.videoUriToPlay.collectAsState()
    val isVideoDownloading by listenViewModel.isVideoDownloading.collectAsState()
    val isTestMode by listenViewModel.isTestMode.collectAsState()
    val countdown by listenViewModel.countdown.collectAsState()

    // Keyed on item, so this runs once per item and runs again only if a different item is passed;
    // the text track request is issued before media preparation.
    LaunchedEffect(item) {
        listenViewModel.loadTextTrackFor(item)
        listenViewModel.prepareMedia(item)
    }

    // In test mode, system back only leaves the test and stays on this screen; otherwise it resets
    // the view model's detail state before calling onBack, so the next item starts without the
    // previous item's state.
    BackHandler {
        if (isTestMode) listenViewModel.exitTestMode()
        else {
            listenViewModel.clearDetailState()
            onBack()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(onClick = {
                        if (isTestMode) listenViewModel.exitTestMode()
                        else {
                            // Same order as the system back handler, so the toolbar arrow and the
                            // system back gesture behave identically.
                            listenViewModel.clearDetailState()
                            onBack()
                        }
                    }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
                },
                actions = {
                    if (!isTestMode) {
                        // Starts a countdown from 4 whose completion callback exits test mode;
                        // CountdownOverlay below renders the values while it runs.
                        IconButton(onClick = { listenViewModel.triggerSimpleCountdown(4) { listenViewModel.exitTestMode() } }) { Text("ğŸ§") }
                        // Test entry and the countdown button are drawn only outside test mode, so
                        // neither can be started again during a test.
                        IconButton(onClick = { listenViewModel.enterTestMode(item) }) { Icon(Icons.AutoMirrored.Filled.Assignment, "Test") }
                    }
                }
            )
        },
        floatingActionButton = { if (!isTestMode) FloatingActionButton(onClick = { onNavigateToFollowRead(item) }) { Icon(Icons.Default.Mic, "ç²¾å¬") } }
    ) { paddingValues ->
        Column(modifier = Modifier.padding(paddingValues)) {
            // The Box keeps a fixed 16:9 black area, so the layout below does not jump when the
            // spinner is replaced by the player.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black), contentAlignment = Alignment.Center) {
                if (videoUriToPlay == null) {
                    CircularProgressIndicator(color = Color.White)
                } else {
                    // Hides the player's built-in controller during a test, leaving the replay
                    // button as the way to hear the audio again.
                    VideoPlayer(exoPlayer = listenViewModel.exoPlayer, showControls = !isTestMode)
                    // Keyed on the URI; only a URI whose scheme is http or https is set, prepared
                    // and started here, with a 200 ms pause before play. For any other scheme this
                    // effect does nothing.
                    LaunchedEffect(videoUriToPlay) {
                        if (Uri.parse(videoUriToPlay!!).scheme == "http" || Uri.parse(videoUriToPlay!!).scheme == "https") {
                            listenViewModel.exoPlayer.setMediaItem(MediaItem.fromUri(videoUriToPlay!!))
                            listenViewModel.exoPlayer.prepare()
                            delay(200); listenViewModel.exoPlayer.play()
                        }
                    }
                }
                // Drawn after the player inside the same Box, so this message stacks on top of the
                // video for as long as isVideoDownloading is true.
                if (isVideoDownloading) Column(horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator(color = Color.White); Spacer(modifier = Modifier.height(8.dp)); Text("视频首次加载中，已开始播放...", color = Color.White) }
            }

            if (isTestMode) TestContent(listenViewModel) else SubtitleContent(listenViewModel)
        }
        // Placed after the Column in the Scaffold content, so when visible it covers both the
        // video and the lower panel.
        CountdownOverlay(countdownValue = countdown)
    }
}

/**
 * The spinner appears only while loading and no track exists yet; an already loaded track stays
 * visible during a reload. Only the first transcript's sentences are listed, and if any link in
 * that chain is null, nothing is drawn.
 */
@Composable
private fun SubtitleContent(listenViewModel: ListenViewModel) {
    val textTrack by listenViewModel.textTrack.collectAsState()
    val activeSubtitleIndex by listenViewModel.activeSubtitleIndex.collectAsState()
    val isLoading by listenViewModel.isLoading.collectAsState()

    if (isLoading && textTrack == null) {
        Box(
            modifier = Modifier
                .fillMaxSize(), contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator()
        }
    } else {
        textTrack?.transcripts?.firstOrNull()?.sentences?.let { sentences ->
            SynchronizedSubtitleView(sentences, activeSubtitleIndex) {
                // Tapping a sentence seeks the player to that sentence's beginTime; the active
                // highlight then follows from activeSubtitleIndex.
                listenViewModel.seekToTime(it.beginTime)
            }
        }
    }
}

/**
 * Keeps the pager and the view model's currentQuestionIndex in sync in both directions. A swipe
 * reports the new page to the view model, and an index change coming from the view model scrolls
 * the pager.
 */
@Composable
private fun TestContent(listenViewModel: ListenViewModel) {
    val test by listenViewModel.listenTest.collectAsState()
    val currentQuestionIndex by listenViewModel.currentQuestionIndex.collectAsState()
    val userAnswers by listenViewModel.userAnswers.collectAsState()
    val remainingPlays by listenViewModel.remainingPlays.collectAsState()
    val showTestResult by listenViewModel.showTestResult.collectAsState()

    // The page count is read through a lambda, so it is 0 until the test loads and then grows to
    // the question count without recreating the pager state.
    val pagerState = rememberPagerState(pageCount = { test?.questions?.size ?: 0 })
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(pagerState.currentPage) { listenViewModel.setCurrentQuestionIndex(pagerState.currentPage) }
    // Skips the animated scroll when the pager already shows that page, as happens right after a
    // swipe has been reported by the effect above.
    LaunchedEffect(currentQuestionIndex) {
        if (pagerState.currentPage != currentQuestionIndex) {
            pagerState.animateScrollToPage(currentQuestionIndex)
        }
    }

    // The result view replaces both the pager and the progress row; its button exits test mode.
    if (showTestResult) {
        TestResultView(test = test, userAnswers = userAnswers) { listenViewModel.exitTestMode() }
    } else {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) lets the pager take the remaining height, so the progress row always
            // stays visible at the bottom.
            HorizontalPager(state = pagerState, modifier = Modifier.weight(1f)) { page ->
                test?.questions?.getOrNull(page)?.let { question ->
                    Column(modifier = Modifier
                        .fillMaxSize()
                        .padding(16.dp)
                        .verticalScroll(rememberScrollState())) {
                        Text(text = "Q${question.questionId}: ${question.questionText}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Spacer(modifier = Modifier.height(16.dp))
                        // Sorting by key fixes the display order; for example, keys C, A, B are
                        // shown as A, B, C. The stored answer and the submitted value are both the
                        // option key, not its text.
                        question.options.toSortedMap().forEach { (key, value) ->
                            OptionRow(text = "$key. $value", selected = userAnswers[question.questionId] == key, onClick = { listenViewModel.submitAnswer(question.questionId, key) })
                        }
                    }
                }
            }
            test?.let {
                Row(modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // The index is zero-based, so index 0 of a 10-question test reads 1/10.
                    Text("进度: ${currentQuestionIndex + 1}/${it.questions.size}", style = MaterialTheme.typography.bodyMedium)
                    // Disabled once remainingPlays reaches 0, so the view model is never asked to
                    // replay at zero.
                    Button(onClick = { listenViewModel.replayInTestMode() }, enabled = remainingPlays > 0) {
                        Text("重播 (剩${remainingPlays}次)")
                    }
                }
            }
        }
    }
}

/**
 * The whole row is the selectable target. The icon has no content description because the option
 * text carries the meaning.
 */
@Composable
private fun OptionRow(text: String, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) MaterialTheme.colorScheme.primary else Color.Gray
    val icon = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked
    Row(modifier = Modifier
        .fillMaxWidth()
        .selectable(selected = selected, onClick = onClick)
        .padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = icon, contentDescription = null, tint = color)
        Spacer(modifier = Modifier.width(16.dp))
        Text(text = text, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * A null value hides the overlay; any number shows it with a fade.
 */
@Composable
private fun CountdownOverlay(countdownValue: Int?) {
    val visible = countdownValue != null
    AnimatedVisibility(visible = visible, enter = fadeIn(), exit = fadeOut()) {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.7f))
            .clickable(enabled = false) {}, contentAlignment = Alignment.Center) {
            // During the fade-out countdownValue is already null, so this check keeps the text
            // from being drawn while only the dark background fades away.
            if (visible) {
                Text(text = "$countdownValue", color = Color.White, fontSize = 120.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Draws nothing when the test or its questions are null. The score counts answers whose stored
 * string equals correctAnswer exactly; for example, 3 matches out of 5 questions shows 3 / 5.
 */
@Composable
fun TestResultView(test: ListenTest?, userAnswers: Map<Int, String>, onRestartTest: () -> Unit) {
    val questions = test?.questions ?: return
    val total = questions.size
    var score = 0
    questions.forEach { question ->
        if (userAnswers[question.questionId] == question.correctAnswer) score++
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Text("测试完成!", style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(16.dp))
        Text("你的得分: $score / $total", style = MaterialTheme.typography.titleLarge)
        Divider(modifier = Modifier.padding(vertical = 16.dp))
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(total) { index ->
                val question = questions[index]
                // A missing answer is replaced by placeholder text before the comparison. An
                // unanswered question is therefore shown in red with the correct answer below it,
                // unless the correct answer happens to equal that placeholder.
                val userAnswer = userAnswers[question.questionId] ?: "æœªä½œç­”"
                val isCorrect = userAnswer == question.correctAnswer
                Column(modifier = Modifier.padding(vertical = 8.dp)) {
                    Text("Q${question.questionId}: ${question.questionText}", fontWeight = FontWeight.Bold)
                    // Dark green marks a correct answer and red a wrong one; the correct-answer
                    // line appears only when the answer is wrong.
                    Text("ä½ çš„ç­”æ¡ˆ: $userAnswer", color = if (isCorrect) Color(0xFF006400) else Color.Red)
                    if (!isCorrect) Text("æ­£ç¡®ç­”æ¡ˆ: ${question.correctAnswer}", color = Color.Blue)
                    Text("è§£æ: ${question.explanation}", style = MaterialTheme.typography.bodySmall, color = Color.Gray)
                }
                Divider()
            }
        }
        // The caller passes exitTestMode here, so this button returns to the subtitle view rather
        // than restarting the test.
        Button(onClick = onRestartTest, modifier = Modifier.fillMaxWidth()) { Text("è¿”å›ç»ƒä¹ ") }
    }
}

@Composable
private fun VideoPlayer(exoPlayer: ExoPlayer, showControls: Boolean) {
    // The factory runs once, so update reassigns the player and the showControls value whenever
    // the view is recomposed.
    AndroidView(factory = { ctx -> PlayerView(ctx).apply { player = exoPlayer; useController = showControls } }, modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(16f / 9f), update = { it.player = exoPlayer; it.useController = showControls })
}

/**
 * Scrolls the list to bring the active sentence into view whenever activeSentenceIndex changes. An
 * index of -1 means no sentence is active, and the list is left where it is.
 */
@Composable
fun SynchronizedSubtitleView(sentences: List<SentenceData>, activeSentenceIndex: Int, onSentenceClick: (SentenceData) -> Unit) {
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()

    LaunchedEffect(activeSentenceIndex) {
        if (activeSentenceIndex != -1) {
            coroutineScope.launch { listState.animateScrollToItem(activeSentenceIndex) }
        }
    }

    LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        // Keys are list positions, so a row's key is its index rather than anything tied to the
        // sentence itself.
        items(sentences.size, key = { it }) { index ->
            val sentence = sentences[index]
            val isActive = index == activeSentenceIndex
            SubtitleLine(text = sentence.text, translation = sentence.translation, isActive = isActive, onClick = { onSentenceClick(sentence) })
        }
    }
}

/**
 * Only the sentence text is clickable; the optional translation below it is not. The active
 * sentence is shown bold in the primary color, and all others are gray.
 */
@Composable
private fun SubtitleLine(text: String, translation: String?, isActive: Boolean, onClick: () -> Unit) {
    val color = if (isActive) MaterialTheme.colorScheme.primary else Color.Gray
    val fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
    Text(text = text, modifier = Modifier
        .fillMaxWidth()
        .clickable(onClick = onClick)
        .padding(vertical = 12.dp), color = color, fontSize = 20.sp, fontWeight = fontWeight, textAlign = TextAlign.Start, lineHeight = 32.sp)
    // With a null translation, neither the spacer nor the second text is emitted, so the line
    // takes only the sentence's height.
    translation?.let { Spacer(modifier = Modifier.height(4.dp)); Text(text = it, color = Color.Gray, fontSize = 16.sp, textAlign = TextAlign.Start, lineHeight = 24.sp) }
}
