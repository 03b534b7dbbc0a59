/*
 * Builds the follow-read screen. A per-item view model supplies the transcript's sentences and the
 * match results. A horizontal pager shows one sentence per page and reports the current page back
 * to that view model. A round mic button hands its pointer gestures to a recording helper. When
 * the screen leaves composition, the recorder is stopped and the view model cleanup hook runs.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.utils.AudioRecorder
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.FollowReadViewModel
import com.evvotor.learnielts.viewmodel.FollowReadViewModelFactory
import com.evvotor.learnielts.viewmodel.ListenViewModel

/**
 * 跟读：逐句翻页（FollowReadPageContent），按住麦克风说这一句，读对的词变绿加粗。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowReadScreen(item: ListenItem, listenViewModel: ListenViewModel, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // The key includes the item id, so each listen item gets its own view model instead of reusing
    // one created for a previous item.
    val followReadViewModel: FollowReadViewModel = viewModel(
        key = "followRead_${item.id}",
        factory = FollowReadViewModelFactory(context.applicationContext as Application, authViewModel, item)
    )
    val textTrack by followReadViewModel.textTrack.collectAsState()
    // Only the first transcript's sentences are used. A null track or an empty transcript list
    // gives an empty list, and the pager then has zero pages.
    val sentences = textTrack?.transcripts?.firstOrNull()?.sentences.orEmpty()
    // Passed on as State objects rather than unwrapped values, so the reads happen inside the page
    // content.
    val matchedTokens = followReadViewModel.matchedTokens.collectAsState()
    val recognitionResult = followReadViewModel.recognitionResult.collectAsState()
    val isRecording = remember { mutableStateOf(false) }
    val coroutineScope = rememberCoroutineScope()
    // Remembered so that one recorder instance lives across recompositions. The dispose effect
    // below stops it.
    val audioRecorder = remember { AudioRecorder(context) }
    // 授权后需再按一次才开始录音
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // The page-count lambda is re-read, so the pager grows from zero pages to the sentence count
    // once the track loads.
    val pagerState = rememberPagerState { sentences.size }

    // snapshotFlow emits the current page on first collection and then each change. The view model
    // therefore hears page 0 at start and every later swipe.
    LaunchedEffect(pagerState) { snapshotFlow { pagerState.currentPage }.collect { followReadViewModel.onPageChanged(it) } }
    // Both effects are keyed on Unit, so they start once on entry, and their dispose blocks run
    // when the screen leaves.
    DisposableEffect(Unit) { ViewModelCleanupEffect(followReadViewModel) }
    // Stops any stream still open if the user leaves in the middle of recording.
    DisposableEffect(Unit) { onDispose { audioRecorder.stopStreaming() } }
    BackHandler(onBack = onBack)

    // The title shows a 1-based counter. For example, page index 2 with 10 sentences reads 3/10.
    // With no sentences it shows the bare label.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (sentences.isEmpty()) "跟读" else "跟读 ${pagerState.currentPage + 1}/${sentences.size}") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } }
            )
        }
    ) { paddingValues ->
        Column(Modifier.padding(paddingValues).fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
                FollowReadPageContent(page, sentences, matchedTokens, recognitionResult)
            }
            // The background reads isRecording, which is also handed to the gesture helper, so the
            // colour follows whatever that helper writes.
            Box(
                Modifier
                    .padding(24.dp)
                    .size(72.dp)
                    .clip(CircleShape)
                    .background(if (isRecording.value) Color(0xFFE53935) else MaterialTheme.colorScheme.primary)
                    .pointerInput(followReadViewModel) {
                        // pointerInput is keyed on the view model, so the gesture block restarts
                        // only if that instance changes. The helper returns a function, which is
                        // invoked on this pointer scope.
                        RecordTapDetector(listenViewModel, context, permissionLauncher, coroutineScope, audioRecorder, followReadViewModel, isRecording)(this)
                    },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Default.Mic, "按住跟读", tint = Color.White) }
        }
    }
}
