/*
 * Shows an audiobook as swipeable chapter pages of paragraphs, with a play/pause bar, and drives
 * playback through AudioBookViewModel. On entry it asks the view model to fetch the book detail.
 * Once the detail arrives it prepares the playlist and reports every settled pager page as the
 * active chapter. The highlighted paragraph comes from the view model's activeParagraphIndex and
 * appears only on the pager's current page, and tapping a paragraph seeks to it. Play state is
 * read directly from the view model's exoPlayer through a listener. Leaving with back releases the
 * player, while any other disposal only pauses it.
 */
package com.evvotor.learnielts.ui.screen

import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.data.model.AudioBookSnippet
import com.evvotor.learnielts.viewmodel.AudioBookViewModel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Wires the view model's flows and player to the pager, the chapter sheet and the controls;
 * bookSnippet supplies the title and triggers the detail fetch.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioBookDetailScreen(
    bookSnippet: AudioBookSnippet,
    viewModel: AudioBookViewModel,
    onBack: () -> Unit
) {
    val currentBookDetail by viewModel.currentBookDetail.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    // Comes from player callbacks rather than a view-model flow, so the icon follows the player
    // even when playback starts or stops without this screen's buttons.
    val isPlaying by isPlayingState(viewModel.exoPlayer)
    val activeParagraphIndex by viewModel.activeParagraphIndex.collectAsState()

    val coroutineScope = rememberCoroutineScope()
    
    // Stays 0 while the detail is null, so the pager has no pages until loading finishes; a detail
    // with 12 chapters then yields 12 pages.
    val chaptersCount = remember(currentBookDetail) {
        currentBookDetail?.chapters?.size ?: 0
    }
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { chaptersCount })

    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = false)
    var showBottomSheet by remember { mutableStateOf(false) }

    val context = androidx.compose.ui.platform.LocalContext.current

    // Keep screen on while detail screen is visible
    DisposableEffect(Unit) {
        // The cast gives null when the context is not an Activity, and the keep-screen-on flag is
        // then skipped rather than failing.
        val window = (context as? android.app.Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Restarts only when a different snippet is passed, so recompositions do not refetch.
    LaunchedEffect(bookSnippet) {
        viewModel.fetchAudioBookDetail(bookSnippet)
    }

    // Runs once per new detail object and skips the null state before loading.
    LaunchedEffect(currentBookDetail) {
        currentBookDetail?.let { detail ->
            viewModel.prepareBookPlaylist(detail)
        }
    }

    // Keep track of active chapter upon swipe
    LaunchedEffect(pagerState, currentBookDetail) {
        // Keyed on the detail, so collection starts only after it loads; the first emission is the
        // current page (0 at first), so chapter 0 is reported immediately, and later emissions are
        // reported only when the page actually changes.
        if (currentBookDetail != null) {
            snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .collect { pageIndex ->
                    viewModel.setActiveChapter(pageIndex)
                }
        }
    }

    // Release the player before leaving the screen
    BackHandler {
        // System back releases the player, while disposal below only pauses it, so leaving by
        // other routes keeps the player alive.
        viewModel.stopAndReleasePlayer()
        onBack()
    }

    DisposableEffect(Unit) {
        onDispose {
            // Runs on any disposal of this screen, including after the back paths have already
            // released the player.
            viewModel.pause()
        }
    }

    // The sheet needs both the flag and a loaded detail, so tapping Chapters before loading shows
    // nothing until data arrives.
    if (showBottomSheet && currentBookDetail != null) {
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet = false },
            sheetState = sheetState
        ) {
            // Chapter list; selecting one jumps the pager to it and closes the sheet
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                // Index matches the pager page, because both come from the same chapters list.
                itemsIndexed(currentBookDetail?.chapters.orEmpty()) { index, chapter ->
                    Text(
                        text = chapter.chapterTitle,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The pager scrolls first and the sheet then animates closed; the
                                // flag is cleared only after hide() finishes, so the sheet slides
                                // away instead of vanishing. The page change then reaches
                                // setActiveChapter through the snapshotFlow above.
                                coroutineScope.launch {
                                    pagerState.animateScrollToPage(index)
                                    sheetState.hide()
                                    showBottomSheet = false
                                }
                            }
                            .padding(16.dp)
                    )
                }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(text = bookSnippet.bookName, maxLines = 1)
                },
                navigationIcon = {
                    IconButton(onClick = {
                        viewModel.stopAndReleasePlayer()
                        onBack()
                    }) {
                        Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = { showBottomSheet = true }) {
                        Icon(imageVector = Icons.Default.List, contentDescription = "Chapters")
                    }
                }
            )
        },
        bottomBar = {
            // Media controls accessible at all times
            Surface(
                tonalElevation = 4.dp
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Chooses the action from the listener-backed state, so one button serves as
                    // both play and pause.
                    IconButton(onClick = {
                        if (isPlaying) viewModel.pause() else viewModel.play()
                    }) {
                        Icon(
                            imageVector = if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                            contentDescription = if (isPlaying) "Pause" else "Play"
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // The spinner shows only while nothing has loaded yet; a reload with an existing
            // detail keeps the pager, and a null detail with loading finished leaves the area
            // empty.
            if (isLoading && currentBookDetail == null) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (currentBookDetail != null) {
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { pageIndex ->
                    val chapter = currentBookDetail?.chapters?.getOrNull(pageIndex)
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp)
                    ) {
                        // activeParagraphIndex is one number with no chapter attached, so the page
                        // check keeps neighbouring pages the pager has composed from also
                        // highlighting their paragraph 3 when index 3 is active. The click passes
                        // only the paragraph index, relying on the view model's active chapter
                        // matching the visible page.
                        itemsIndexed(chapter?.paragraphs.orEmpty()) { paragraphIndex, paragraph ->
                            ParagraphLine(
                                text = paragraph.text,
                                isActive = pageIndex == pagerState.currentPage &&
                                    paragraphIndex == activeParagraphIndex,
                                onClick = { viewModel.seekToParagraph(paragraphIndex) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Renders one paragraph, bold and in the primary color when active, and clickable across the full
 * width.
 */
@Composable
internal fun ParagraphLine(
    text: String,
    isActive: Boolean,
    onClick: () -> Unit
) {
    // Replaces the two-character sequence backslash-n with two real newlines, so "A\nB" as stored
    // text shows as A, a blank line, then B.
    Text(
        text = text.replace("\\n", "\n\n"), // Support literal newline separators
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        color = if (isActive) MaterialTheme.colorScheme.primary else Color.Unspecified,
        fontSize = 18.sp,
        fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal,
        lineHeight = 28.sp
    )
}

/**
 * Exposes the player's isPlaying as Compose state, kept current by a listener that lives as long
 * as this composition.
 */
@Composable
private fun isPlayingState(player: androidx.media3.common.Player): State<Boolean> {
    // Seeds the state from the player at first composition, so the icon is correct before any
    // callback arrives.
    val state = remember { mutableStateOf(player.isPlaying) }
    // Keyed on the player, so a new player gets its own listener, and onDispose removes it so the
    // player no longer holds this state.
    DisposableEffect(player) {
        val listener = object : androidx.media3.common.Player.Listener {
            override fun onIsPlayingChanged(isPlayingParam: Boolean) {
                state.value = isPlayingParam
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
        }
    }
    return state
}
