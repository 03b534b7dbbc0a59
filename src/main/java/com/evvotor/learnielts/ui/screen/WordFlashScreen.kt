package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.WordFlashMusicItem
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.ContentType
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.evvotor.learnielts.viewmodel.TapResult
import com.evvotor.learnielts.viewmodel.WordFlashViewModel
import com.evvotor.learnielts.viewmodel.WordFlashViewModelFactory

/**
 * A composable screen for the Word Flash song session.
 *
 * The UI has a simplified layout:
 * -   **Main Content Area**: Fills the remaining space at the top, rendering the current word, definition, or image.
 * -   **Progress Bar**: Shows the timing until the next beat.
 * -   **Tap Target**: A large button at the bottom for user interaction.
 *
 * @param authViewModel The ViewModel for authentication, passed to the session's ViewModel factory.
 * @param dictionaryViewModel The ViewModel for accessing dictionary data.
 * @param musicItem The data for the background music track to be played.
 * @param words The list of words included in the session.
 * @param onBack A callback to navigate to the previous screen.
 */
@Composable
fun WordFlashScreen(
    authViewModel: AuthViewModel,
    dictionaryViewModel: DictionaryViewModel,
    musicItem: WordFlashMusicItem,
    words: List<String>,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // The factory needs an Application, so the application context is cast rather than the
    // Activity context being used.
    val application = context.applicationContext as Application
    // The factory is used only when no WordFlashViewModel exists yet for the current
    // ViewModelStoreOwner; an existing instance is returned as is, with the view models it was
    // first built with.
    val wordFlashViewModel: WordFlashViewModel = viewModel(
        factory = WordFlashViewModelFactory(application, dictionaryViewModel, authViewModel)
    )
    
    // Keyed on musicItem and words, so the session is prepared again only when one of them
    // changes, not on every recomposition.
    LaunchedEffect(musicItem, words) {
        wordFlashViewModel.prepareSession(musicItem, words)
    }
    
    val wordFlashItems by wordFlashViewModel.wordFlashItems.collectAsState()
    val currentBeatIndex by wordFlashViewModel.currentBeatIndex.collectAsState()
    val contentType by wordFlashViewModel.contentType.collectAsState()
    val isPlaying by wordFlashViewModel.isPlaying.collectAsState()
    val tapResult by wordFlashViewModel.tapResult.collectAsState()
    val isTapWindowActive by wordFlashViewModel.isTapWindowActive.collectAsState()
    val progressToNextBeat by wordFlashViewModel.progressToNextBeat.collectAsState()

    // Pause comes before onBack so the music stops before the screen leaves.
    BackHandler {
        wordFlashViewModel.exoPlayer.pause() // Pause music
        onBack() // Navigate back
    }

    // This covers every other way of leaving the composition. The player is only paused, not
    // released, because the view model owns it.
    DisposableEffect(Unit) {
        onDispose {
            // Pause the music when the composable is removed from the screen.
            wordFlashViewModel.exoPlayer.pause()
        }
    }

    Scaffold { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 1. Main Content Area
            // This area shows the word, definition, or image, or a prompt to start.
            val wordIndex = (currentBeatIndex / 3) % wordFlashItems.size.coerceAtLeast(1)
            // Three beats show one word, so beat 7 with 4 items gives (7 / 3) % 4 = 2. Clamping
            // the size to at least 1 avoids dividing by zero on an empty list, where index 0 then
            // yields a null item. Putting wordIndex in the state makes the fade run on every word
            // change, even when two entries hold equal data.
            AnimatedContent(
                targetState = Triple(
                    wordFlashItems.getOrNull(wordIndex),
                    contentType,
                    wordIndex
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                transitionSpec = {
                    // Use a simple fade-in/fade-out animation for all transitions.
                    fadeIn(animationSpec = tween(200)) togetherWith fadeOut(animationSpec = tween(200))
                },
                contentAlignment = Alignment.Center,
                label = "content_switcher"
            ) { (item, type, _) ->
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    if (item != null) {
                        when (type) {
                            ContentType.WORD -> {
                                Text(text = item.word, fontSize = 52.sp, textAlign = TextAlign.Center)
                            }
                            ContentType.DEFINITION -> {
                                Text(text = item.definition, fontSize = 28.sp, textAlign = TextAlign.Center)
                            }
                            ContentType.IMAGE -> {
                                AsyncImage(
                                    model = item.imagePath,
                                    contentDescription = item.word,
                                    modifier = Modifier.fillMaxSize(0.8f)
                                )
                            }
                        }
                    } else {
                        // With no items the session is still loading; with items but no match at
                        // this index, the user has not started yet.
                        Text(
                            text = if (wordFlashItems.isEmpty()) "Loading..." else "Tap to Start",
                            fontSize = 48.sp
                        )
                    }
                }
            }

            // 2. Progress Bar for Rhythm
            // Visually shows the countdown to the next beat.
            if (isPlaying) {
                // Progress is passed as a lambda so the value is read when the bar draws, not in
                // the composition.
                LinearProgressIndicator(
                    progress = { progressToNextBeat },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .padding(horizontal = 48.dp)
                )
            } else {
                // Show a full, static grey bar when not playing.
                LinearProgressIndicator(
                    progress = { 1f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp)
                        .padding(horizontal = 48.dp),
                    color = Color.LightGray
                )
            }


            // 3. Tap Target
            // The primary interaction point for the user.
            TapTarget(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(250.dp) // Make it a large, easy-to-hit target.
                    .padding(bottom = 32.dp),
                isPlaying = isPlaying,
                tapResult = tapResult,
                isTapWindowActive = isTapWindowActive,
                onTap = wordFlashViewModel::onUserTap
            )
        }
    }
}

/**
 * A composable for the main "Tap!" button.
 * Its appearance is influenced by the game's state (playing/paused) and user feedback (tap result).
 */
@Composable
fun TapTarget(
    modifier: Modifier = Modifier,
    isPlaying: Boolean,
    tapResult: TapResult,
    isTapWindowActive: Boolean,
    onTap: () -> Unit
) {
    // Remembered so the same source survives recomposition; it is needed here because the default
    // indication is turned off.
    val interactionSource = remember { MutableInteractionSource() }
    
    // Animate the color change based on the last tap result for better user feedback.
    val targetColor = when (tapResult) {
        // A hit shows green until the tap result changes.
        TapResult.HIT -> Color.Green.copy(alpha = 0.8f)
        // Early and late misses share one color; any other result falls back to the playing or
        // idle color.
        TapResult.MISS_EARLY, TapResult.MISS_LATE -> Color.Red.copy(alpha = 0.8f)
        else -> if (isPlaying) MaterialTheme.colorScheme.primary else Color.Gray
    }
    val animatedColor by animateColorAsState(targetValue = targetColor, animationSpec = tween(100), label = "tap_color")

    // Animate the scale to give a "pop" effect when the tap window is active.
    val animatedScale by animateFloatAsState(
        targetValue = if (isTapWindowActive && isPlaying) 1.1f else 1f,
        animationSpec = tween(150),
        label = "tap_scale"
    )

    // The whole 250 dp area is clickable, not only the circle, and taps go to onTap whether or not
    // music is playing. The view model decides what a tap means.
    Box(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = null, // No default ripple effect, we provide custom feedback.
            onClick = onTap
        ),
        contentAlignment = Alignment.Center
    ) {
        // Scale comes before clip and background, so the circle and its border grow together, from
        // 150 dp to 165 dp.
        Box(
            modifier = Modifier
                .size(150.dp)
                .scale(animatedScale)
                .clip(CircleShape)
                .background(animatedColor)
                .border(2.dp, Color.White, CircleShape)
        )
        // Declared after the circle, so the Box draws the label on top of it.
        Text(
            text = if (isPlaying) "Tap!" else "Tap to Start",
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
