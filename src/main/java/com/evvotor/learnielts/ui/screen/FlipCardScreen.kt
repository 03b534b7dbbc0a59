/*
 * Runs a flashcard session over a fixed list of words, one word at a time on a flippable card
 * whose front comes from FlipCardContent and whose back shows an extracted meaning above the full
 * definition. Session state (position, face, flip and busy flags, card mode, typed text, example
 * sentence) lives in remembered MutableState holders, and several of these are handed to the front
 * side so both faces act on the same state. Each time the word changes, a random example sentence
 * is fetched and the view model is asked to play the word and then the sentence. The continue
 * button turns the card to its front, then advances or, after the last word, calls the matching
 * session-complete callback. A bottom sheet switches the card into typing or speaking mode.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.wajahatkarim.flippable.Flippable
import com.wajahatkarim.flippable.rememberFlipController
import kotlinx.coroutines.launch

// Flashcard session screen: shows one word at a time on a flippable card.
@Composable
fun FlipCardScreen(
    context : Context,
    isNewWordSession: Boolean,
    wordList: List<String>,
    viewModel: DictionaryViewModel,
    info: PlanInfo?,

    onNewWordSessionComplete: () -> Unit,
    onReviewSessionComplete: () -> Unit,
    onBackPress: () -> Unit

                  ) {
    // Copied from wordList only on first composition because remember has no key, so a different
    // wordList passed later does not reset the session.
    val sessionWords = remember { mutableStateListOf(*wordList.toTypedArray())   }
    var currentIndex by remember { mutableStateOf(0) }
    // Kept as a state holder as well as a delegated var so the holder itself can be passed to the
    // front side.
    val isFlippingState = remember { mutableStateOf(false) }
    var isFlipping by isFlippingState
    val showFrontState = remember { mutableStateOf(true) }
    var showFront by showFrontState
    // Blocks further actions while a transition is running
    var isBusy by remember { mutableStateOf(false) }
    // viewModel() returns the AuthViewModel scoped to the nearest ViewModelStoreOwner, so repeated
    // recompositions get the same instance.
    val authViewModel: AuthViewModel = viewModel()
    var isLoading by remember { mutableStateOf(false) }
    // Only this controller turns the card, because flipOnTouch is false below.
    val controller = rememberFlipController()
    // Coroutines launched here are cancelled when this screen leaves the composition.
    val scope = rememberCoroutineScope()

    val cardModeState = remember { mutableStateOf(CardMode.VIEWING)  }
    var cardMode by cardModeState
    val typedTextState = remember { mutableStateOf("") }

    val typeResultState = remember { mutableStateOf(TypeResult.NONE) }
    // 长按熟词的圈圈动画；释义展开状态
    val showCircleAnimation = remember { mutableStateOf(false) }
    val expanded = remember { mutableStateOf(false) }

    var showPracticeSheet by remember { mutableStateOf(false) }

    // Remembered so the same requester survives recompositions; it is passed to the front side
    // with the focus manager.
    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current

    // Registered before the empty-list check, so back presses are routed to onBackPress even when
    // nothing else is shown.
    BackHandler { onBackPress() }

    // With no words left, the completion callback for the current session type runs once (the Unit
    // key keeps LaunchedEffect from re-running on recomposition) and nothing else is drawn.
    if (sessionWords.isEmpty()) {
        LaunchedEffect(Unit) {
            if (isNewWordSession) {
                onNewWordSessionComplete()
            } else {
                onReviewSessionComplete()
            }
        }
        return
    }
    DisposableEffect(Unit) { onDispose { } }
    // Pulls the index back to the last word when the list has become shorter than the index, e.g.
    // index 5 with 5 words becomes 4.
    if (currentIndex >= sessionWords.size) {
        currentIndex = sessionWords.size - 1
    }

    // getOrNull yields null for any index outside the list, in which case the rest of the screen
    // is not drawn in this composition.
    val currentWordName = sessionWords.getOrNull(currentIndex) ?:  return

    // When the view model has no definition, a fixed placeholder text is shown and used below.
    var definition = viewModel.getDefinition(currentWordName) ?: "\uff08\u65e0\u91ca\u4e49\uff09"

    val definitionSearchPrefix   = "\u4e2d\u6587\u91ca\u4e49\uff1a"
    val definitionSearchSuffix   = "\u8bcd\u6027\uff1a"

    // Extract the Chinese meaning between the two markers; fall back to the full definition
    val meaningToPlay: String = remember(currentWordName) {
        val prefixIndex = definition.indexOf(definitionSearchPrefix)
        val suffixIndex = definition.indexOf(definitionSearchSuffix)

        if (prefixIndex != -1 && suffixIndex != -1 && suffixIndex > prefixIndex) {
            definition.substring(prefixIndex + definitionSearchPrefix.length, suffixIndex).trim()
        } else {
            definition
        }
    }

    // Word state
    val currentSentenceInfoState = remember { mutableStateOf<Pair<String, Int>?>(null) }
    var currentSentenceInfo by currentSentenceInfoState

    // Pick a random example sentence for the new word, then play the word followed by it
    LaunchedEffect(currentWordName) {
        if (currentWordName.isBlank()) return@LaunchedEffect

        val englishSentenceInfo: Pair<String, Int>? = viewModel.getRandomEnglishSentence(currentWordName)

         currentSentenceInfo = englishSentenceInfo

        // Null when no sentence was found, in which case null is passed on as the sentence.
        val toSpell = englishSentenceInfo?.first
        viewModel.playWordAndThenSentence(currentWordName,toSpell ,context)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween,

            ) {
            // Shows a 1-based position, e.g. "3/10" when currentIndex is 2 of ten words.
            Text(
                text = "${currentIndex + 1}/${sessionWords.size}",
                style = MaterialTheme.typography.bodyMedium,

            )
            Text(
                text = "\u719f\u6089\u5ea6\uff1a\u25cb",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        Spacer(Modifier.height(16.dp))
        // aspectRatio 0.6 makes the card taller than wide: a 360dp-wide card is 600dp high.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(0.6f)
                .align(Alignment.CenterHorizontally),
            contentAlignment = Alignment.Center
        ) {
            // The front side receives the state holders rather than their values, so it can read
            // and change flip, face, mode, sentence and typed-text state shared with this screen.
            Flippable(
                // 正面：单词与例句、拼写/朗读练习；单击翻面，长按 2+2 秒标为熟词
                frontSide = FlipCardContent(
                    word = currentWordName,
                    authViewModel = authViewModel,
                    plan = info,
                    flipController = controller,
                    scope = scope,
                    displayWords = sessionWords,
                    showCircleAnimation = showCircleAnimation,
                    isFlipping = isFlippingState,
                    isFront = showFrontState,
                    expanded = expanded,
                    viewModel = viewModel,
                    cardMode = cardModeState,
                    currentSentenceInfo = currentSentenceInfoState,
                    focusRequester = focusRequester,
                    focusManager = focusManager,
                    typeInput = typedTextState,
                    typeResult = typeResultState
                ),
                backSide = {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable(enabled = !isBusy && !isFlipping) {
                                // Set before launching, so the clickable is disabled for further
                                // taps until the flip has finished.
                                isFlipping = true
                                scope.launch {
                                    controller.flipToFront()
                                    // Updated only after flipToFront returns, so showFront never
                                    // claims the front while the animation is still running.
                                    showFront = true
                                    isFlipping = false
                                }
                            }
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The extracted meaning is shown as a heading, with the full definition
                        // text below it.
                        Text(
                            text = meaningToPlay,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = definition,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                },
                flipController = controller,
                modifier = Modifier.fillMaxSize(),
                flipOnTouch = false
            )
        }
        Spacer(Modifier.height(24.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top
        ) {

            IconTextButton(
                icon = Icons.Default.VolumeUp,
                label = "\u6717\u8bfb",
                onClick = {
                   scope.launch { viewModel.playWordAndThenSentence(currentWordName, null, context) }
                }
            )
            IconTextButton(
                icon = Icons.Default.FitnessCenter,
                label = "\u7ec3\u4e60",
                onClick = { showPracticeSheet = true }
            )

            IconTextButton(
                icon = Icons.Default.ArrowForward,
                label = "\u7ee7\u7eed",
                onClick = {
                    // Ignore taps while a transition is still in progress
                    if (!isBusy) {
                        // Set synchronously before the coroutine starts, so a second quick tap
                        // sees isBusy and does nothing.
                        isBusy = true
                        isFlipping = false
                        scope.launch {
                            // The card is turned to its front before the index changes, so the
                            // next word appears front side up.
                            if (!showFront) {
                                controller.flipToFront()
                                showFront = true
                            }
                            // On the last word the index is not moved; the completion callback for
                            // this session type is called instead.
                            if (currentIndex < sessionWords.size - 1) {
                                currentIndex++
                            } else if (isNewWordSession) {
                                onNewWordSessionComplete()
                            } else {
                                onReviewSessionComplete()
                            }
                            // Cleared only after the flip and the advance or callback have
                            // finished, so taps stay blocked for the whole transition.
                            isBusy = false
                        }
                    }
                }
            )
        }

    }

    // Both options close the sheet, set the card mode and, if the back is showing, turn the card
    // to its front first.
    if (showPracticeSheet) {
        PracticeModeBottomSheet(
            onDismiss = { showPracticeSheet = false },

            onTypeClick = {
                scope.launch {
                    showPracticeSheet = false
                    // The mode is stored in cardModeState, which the front side receives.
                    cardMode = CardMode.TYPING
                    if (!showFront) {
                        controller.flipToFront()
                        showFront = true
                    }
                }
            },

            onSpeakClick = {
                scope.launch {
                    showPracticeSheet = false
                    // Speaking happens on the front face, so the card is turned to the front.
                    cardMode = CardMode.SPEAKING
                    if (!showFront) {
                        controller.flipToFront()
                        showFront = true
                    }
                }
            }
        )
    }

}

// Round icon button with a caption underneath
@Composable
fun IconTextButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onClick: () -> Unit
) {
    // The label is used as the caption and as the icon's content description, so each button is
    // announced by its caption.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 64dp button clipped to a circle with a blue background and a white icon.
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(Color(0xFF4A90E2))
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = Color.White,
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Required because ModalBottomSheet is marked experimental in Material 3. The sheet does not hide
 * itself; each callback decides whether to set the caller's flag so the sheet leaves the
 * composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PracticeModeBottomSheet(
    onDismiss: () -> Unit,
    onTypeClick: () -> Unit,
    onSpeakClick: () -> Unit
) {
    // onDismissRequest fires when the user swipes the sheet down or taps outside it, and here only
    // calls onDismiss.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color.White,
    ) {
        // Bottom padding keeps the last option clear of the sheet's lower edge.
        Column(modifier = Modifier.padding(bottom = 32.dp)) {
            Text(
                text = "\u9009\u62e9\u7ec3\u4e60\u6a21\u5f0f",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleLarge,
                color = Color.Black
            )
            Divider(color = Color.LightGray)

            // The whole row is clickable, not just the icon or text, and padding is applied after
            // clickable so the touch area includes it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onTypeClick)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.Keyboard, contentDescription = "\u62fc\u5199\u7ec3\u4e60", tint = Color.Black)
                Spacer(Modifier.width(16.dp))
                Text("Type (\u62fc\u5199)", color = Color.Black, style = MaterialTheme.typography.bodyLarge)
            }

            // Same layout as the typing row, wired to onSpeakClick.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSpeakClick)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Default.RecordVoiceOver, contentDescription = "\u6717\u8bfb\u7ec3\u4e60", tint = Color.Black)
                Spacer(Modifier.width(16.dp))
                Text("Speak (\u6717\u8bfb)", color = Color.Black, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
