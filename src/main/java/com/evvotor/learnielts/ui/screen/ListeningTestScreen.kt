/*
 * Runs a dictation-style listening test: each word in the list is spoken through the view model,
 * the user types what they heard, and the answer is checked and recorded before the screen moves
 * to the next word. The screen composable holds all the state (current index, input text, feedback
 * flags, play count and the growing results list) and passes it to two plain helper functions,
 * playAudio and submitAnswer, which change it from coroutines in the screen's scope. Playback of a
 * word is capped at three per word, counting the automatic play when the word appears. After the
 * last word, the collected results go to onFinish.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaCardBackground
import com.evvotor.learnielts.ui.theme.savanaMint
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ListeningTestScreen(
    context: Context,
    words: List<String>,
    viewModel: DictionaryViewModel,
    onFinish: (List<Triple<String, String, Boolean>>, String) -> Unit,
    onBack: () -> Unit
) {
    // Routes the system back gesture to the same onBack callback as the arrow in the top bar, so
    // both ways out behave alike.
    BackHandler(enabled = true, onBack = onBack)

    // Index into words of the word being tested; only submitAnswer advances it, and it never goes
    // past words.size - 1.
    val currentIndex = remember { mutableIntStateOf(0) }
    val input = remember { mutableStateOf("") }
    val showFeedback = remember { mutableStateOf(false) }
    // Only meaningful while showFeedback is true; it holds the verdict of the last submitted
    // answer and drives colours, texts and icons.
    val isCorrect = remember { mutableStateOf(false) }
    val isPlaying = remember { mutableStateOf(false) }
    // Number of finished plays for the current word, compared against the cap of 3 by playAudio
    // and AudioCard.
    val playCount = remember { mutableIntStateOf(0) }
    // Gets one Triple per submitted word: the expected word, the trimmed user answer and whether
    // they matched.
    val results = remember { mutableStateListOf<Triple<String, String, Boolean>>() }

    // getOrNull yields null for an empty word list, so the effect does nothing, submission is
    // blocked and the feedback text falls back to an empty answer.
    val currentWord = words.getOrNull(currentIndex.intValue)
    val scope = rememberCoroutineScope()
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on the index and the word text. It reruns whenever the index moves on, even to the
    // same word, and then it clears the answer, hides feedback and resets the play count.
    LaunchedEffect(currentIndex.intValue, currentWord) {
        if (currentWord != null) {
            input.value = ""
            showFeedback.value = false
            playCount.intValue = 0

            // 界面加载稍微停顿一下再播放
            delay(500)
            // This automatic play counts toward the cap, so, for example, after it finishes
            // playCount is 1 and the user can tap play only two more times for this word.
            playAudio(3, scope, playCount, currentWord, focusRequester, keyboardController, isPlaying, viewModel, context)
        }
    }

    Scaffold(containerColor = savanaBackground) { padding ->
        // 交互源，用于处理点击空白关闭键盘
        val interactionSource = remember { MutableInteractionSource() }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .clickable( // 点击屏幕任意处关闭键盘
                    interactionSource = interactionSource,
                    indication = null
                ) {
                    // The Column's click has no ripple and only closes the keyboard when a tap
                    // lands outside children that handle their own clicks.
                    keyboardController?.hide()
                },
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 顶部标题栏
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The back arrow is pinned to the start edge while the title is centred in the
                // same Box, so the title stays centred regardless of the button's width.
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", Modifier.size(28.dp))
                }
                Text(
                    text = "听力填词",
                    modifier = Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        color = savanaText,
                        fontSize = 18.sp
                    )
                )
            }

            // 进度条 (糖果绿)
            SavanaProgressBar(
                current = currentIndex.intValue + 1,
                total = words.size,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)
            )

            Spacer(modifier = Modifier.height(20.dp))

            // 音频卡片 (固定 3 次)
            AudioCard(
                isPlaying = isPlaying.value,
                playCount = playCount.intValue,
                maxPlayCount = 3,
                onPlayClick = {
                    playAudio(3, scope, playCount, currentWord, focusRequester, keyboardController, isPlaying, viewModel, context)
                }
            )

            Spacer(modifier = Modifier.height(32.dp))

            // 输入框
            CandyInputField(
                value = input.value,
                onValueChange = { if (!showFeedback.value) input.value = it },
                focusRequester = focusRequester,
                showFeedback = showFeedback.value,
                isCorrect = isCorrect.value,
                onSubmit = {
                    submitAnswer(currentWord, scope, showFeedback, input, isCorrect, results, words, onFinish, currentIndex)
                }
            )

            // 反馈区
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .padding(top = 16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The surrounding Box has a fixed 40dp height, so space for the message is kept
                // even while it is hidden and the button below does not shift when it appears.
                androidx.compose.animation.AnimatedVisibility(
                    visible = showFeedback.value,
                    enter = fadeIn() + slideInVertically(),
                    exit = fadeOut()
                ) {
                    Text(
                        text = if (isCorrect.value) "回答正确!" else "正确答案: ${currentWord ?: ""}",
                        style = TextStyle(
                            color = if (isCorrect.value) candyGreen else candyPink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Takes all remaining height, which pushes the submit button to the bottom of the
            // screen.
            Spacer(modifier = Modifier.weight(1f))

            // 「确定」按钮
            val isCheckEnabled = input.value.isNotBlank() && !showFeedback.value

            // 按钮颜色逻辑
            val buttonColor = when {
                showFeedback.value -> {
                    if (isCorrect.value) candyGreen else candyPink
                }
                else -> candyBlue
            }

            // Both this button and the keyboard's Done action call submitAnswer with the same
            // arguments.
            Button(
                onClick = {
                    submitAnswer(currentWord, scope, showFeedback, input, isCorrect, results, words, onFinish, currentIndex)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 30.dp)
                    .height(56.dp),
                enabled = isCheckEnabled,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonColor,
                    disabledContainerColor = if (showFeedback.value) {
                        // While feedback is showing the button is disabled, so the disabled
                        // colour, not containerColor, is what actually shows the green or pink
                        // verdict.
                        if (isCorrect.value) candyGreen else candyPink
                    } else {
                        Color.LightGray.copy(alpha = 0.5f)
                    }
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp, pressedElevation = 2.dp)
            ) {
                Text(
                    text = if (showFeedback.value) {
                        if (isCorrect.value) "正确" else "错误"
                    } else {
                        "确定"
                    },
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White
                )
            }
        }
    }
}

// === 辅助逻辑函数 ===

private fun playAudio(
    maxPlayCount: Int,
    scope: CoroutineScope,
    playCount: MutableIntState,
    currentWord: String?,
    requester: FocusRequester,
    controller: SoftwareKeyboardController?,
    isPlaying: MutableState<Boolean>,
    viewModel: DictionaryViewModel,
    context: Context
) {
    // The cap is checked when the call is made, not inside the coroutine; AudioCard also disables
    // its play button while a play is running, so taps cannot stack up past the limit.
    if (playCount.intValue >= maxPlayCount) return

    // The coroutine runs in the screen's remembered scope, which is cancelled when the screen
    // leaves composition, so a pending play or count update then stops with it.
    scope.launch {
        // isPlaying is set before the sound starts and cleared after the fixed wait, so the pulse
        // animation and the disabled play button follow that 1500 ms window, not the real audio
        // length.
        isPlaying.value = true
        if (currentWord != null) {
            viewModel.playWord(currentWord,context)
            delay(1500) // 模拟播放时长
        }
        isPlaying.value = false
        // The count goes up only after the wait; a null word still counts as one play but makes no
        // sound and has no wait.
        playCount.intValue++

        // 只在第一次播放完后请求焦点
        if (playCount.intValue == 1) {
            // Because the count is reset to 0 for every new word, focus and the keyboard are
            // requested once per word, after its first play.
            requester.requestFocus()
            controller?.show()
        }
    }
}

private fun submitAnswer(
    currentWord: String?,
    scope: CoroutineScope,
    showFeedback: MutableState<Boolean>,
    input: MutableState<String>,
    isCorrect: MutableState<Boolean>,
    results: SnapshotStateList<Triple<String, String, Boolean>>,
    words: List<String>,
    onFinish: (List<Triple<String, String, Boolean>>, String) -> Unit,
    currentIndex: MutableIntState
) {
    // All three conditions must hold: a word exists, no feedback is already showing, and the input
    // is not blank, so repeated Done presses or taps during the feedback pause are ignored.
    if (currentWord != null && !showFeedback.value && input.value.isNotBlank()) {
        val userAnsTrimmed = input.value.trim()
        val correctWordTrimmed = currentWord.trim()
        // Comparison ignores case and surrounding spaces: for example " Apple " against "apple"
        // trims to "Apple" and "apple" and counts as correct, and "Apple" is what gets stored as
        // the user answer.
        val isRight = userAnsTrimmed.equals(correctWordTrimmed, ignoreCase = true)

        isCorrect.value = isRight
        // Setting showFeedback at once locks the input and the button before the coroutine starts,
        // so a second submission in the same frame is already blocked.
        showFeedback.value = true

        scope.launch {
            results.add(Triple(currentWord, userAnsTrimmed, isRight))
            // The verdict stays on screen for 1.5 s before the next word or the finish.
            delay(1500)
            // With 5 words, index 3 moves to 4; at index 4, 4 + 1 < 5 is false, so the test
            // finishes instead of advancing.
            if (currentIndex.intValue + 1 < words.size) {
                // Changing the index restarts the LaunchedEffect in the screen, which resets the
                // fields again and schedules the next word's automatic play.
                currentIndex.intValue++
                showFeedback.value = false
                input.value = ""
            } else {
                Log.d("调试","Test finished")
                // On the last word showFeedback is left true, so the input stays locked after
                // onFinish; the results are passed as a plain copy of the state list, tagged
                // "listening_test".
                onFinish(results.toList(), "listening_test")
            }
        }
    }
}

// === 子组件 ===

@Composable
fun SavanaProgressBar(current: Int, total: Int, modifier: Modifier = Modifier) {
    // Guarding total == 0 keeps the fraction from being 0 / 0, which would be NaN, when the word
    // list is empty.
    val progress = if (total == 0) 0f else current.toFloat() / total
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // The outer Box is the grey track; the inner Box's width is the progress fraction of it,
        // drawn with a mint-to-green gradient.
        Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape).background(Color.Gray.copy(alpha = 0.2f))) {
            Box(
                modifier = Modifier.fillMaxWidth(progress).fillMaxHeight().clip(CircleShape)
                    .background(Brush.horizontalGradient(listOf(savanaMint, candyGreen)))
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text("题目 $current / $total", style = TextStyle(color = savanaSecondaryText, fontSize = 14.sp, fontWeight = FontWeight.Medium))
    }
}

@Composable
fun AudioCard(isPlaying: Boolean, playCount: Int, maxPlayCount: Int, onPlayClick: () -> Unit) {
    val infiniteTransition = rememberInfiniteTransition(label = "pulse")
    // When not playing, the start and target values are both 1f, so the infinite transition runs
    // but produces no visible pulse; it only scales between 1 and 1.2 while isPlaying is true.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = if (isPlaying) 1.2f else 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse"
    )
    val interactionSource = remember { MutableInteractionSource() }
    // The same interactionSource is given to the clickable below, so pressing the button shrinks
    // it to 0.9 scale in place of the ripple that indication = null turns off.
    val isPressed by interactionSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(if (isPressed) 0.9f else 1f, label = "press")

    Card(
        modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth().shadow(15.dp, RoundedCornerShape(24.dp), spotColor = savanaText.copy(alpha=0.1f)),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = savanaCardBackground)
    ) {
        Column(modifier = Modifier.padding(30.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("请听音频并输入单词", style = TextStyle(color = savanaSecondaryText, fontSize = 16.sp, fontWeight = FontWeight.Medium))
            Box(contentAlignment = Alignment.Center) {
                if (isPlaying) {
                    // The pulsing ring is drawn behind the play button only while playing, and it
                    // scales with the pulse value.
                    Box(Modifier.size(90.dp).scale(scale).border(3.dp, candyBlue.copy(alpha = 0.3f), CircleShape))
                }
                Box(
                    modifier = Modifier
                        .size(90.dp)
                        .scale(pressScale)
                        .shadow(15.dp, CircleShape, spotColor = candyBlue.copy(alpha=0.3f))
                        .background(Color.White, CircleShape)
                        .clickable(interactionSource = interactionSource, indication = null, enabled = !isPlaying && playCount < maxPlayCount, onClick = onPlayClick),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.PlayArrow, "Play", Modifier.size(40.dp), tint = if (playCount >= maxPlayCount) Color.Gray else candyBlue)
                }
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // Playing takes priority over the used-up message, so the last allowed play shows
                // "playing" until it ends and then switches to the exhausted text.
                Text(
                    text = if (isPlaying) "播放中..." else if (playCount >= maxPlayCount) "播放次数已用完" else "点击播放",
                    style = TextStyle(
                        color = if (playCount >= maxPlayCount) Color.Gray else candyBlue,
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                )
                Text("已播放: $playCount / $maxPlayCount", style = TextStyle(color = savanaSecondaryText, fontSize = 12.sp))
            }
        }
    }
}

@Composable
fun CandyInputField(value: String, onValueChange: (String) -> Unit, focusRequester: FocusRequester, showFeedback: Boolean = false, isCorrect: Boolean = false, onSubmit: () -> Unit) {
    // Local focus flag kept in sync by onFocusChanged; it only affects the border colour.
    val isFocused = remember { mutableStateOf(false) }
    // Feedback colours win over focus, so after submission the border shows the verdict even
    // though the field still has focus.
    val borderColor = when {
        showFeedback && isCorrect -> candyGreen
        showFeedback && !isCorrect -> candyPink
        isFocused.value -> candyBlue
        else -> Color.Transparent
    }

    val modifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 24.dp)
        .focusRequester(focusRequester)
        .onFocusChanged { isFocused.value = it.isFocused }

    val textStyle = TextStyle(
        color = if (showFeedback && !isCorrect) candyPink else savanaText,
        fontSize = 22.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
    )

    // Autocorrect is off so the keyboard does not change the spelling being tested, and Done is
    // mapped to onSubmit, which makes the keyboard's action key submit the answer.
    val keyboardOptions = KeyboardOptions(autoCorrect = false, imeAction = ImeAction.Done)
    val keyboardActions = KeyboardActions(onDone = { onSubmit() })

    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = true,
        cursorBrush = SolidColor(candyBlue),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(70.dp)
                    .shadow(5.dp, RoundedCornerShape(20.dp), spotColor = Color.Black.copy(alpha = 0.05f))
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .border(2.dp, borderColor, RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                // The placeholder is drawn before innerTextField in the same centred Box, so it
                // sits under the cursor and disappears as soon as any text is typed.
                if (value.isEmpty()) {
                    Text(
                        text = "Type here...",
                        style = TextStyle(color = Color.LightGray.copy(alpha = 0.6f), fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    )
                }
                innerTextField()
                if (showFeedback) {
                    // A full-width Box aligned to the end places the verdict icon at the right
                    // edge of the field, on top of the centred text.
                    Box(Modifier.fillMaxWidth().padding(end = 16.dp), contentAlignment = Alignment.CenterEnd) {
                        Icon(imageVector = if (isCorrect) Icons.Default.CheckCircle else Icons.Default.Close, contentDescription = null, tint = if (isCorrect) candyGreen else candyPink, modifier = Modifier.size(24.dp))
                    }
                }
            }
        }
    )
}
