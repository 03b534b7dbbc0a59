/*
 * Runs a word practice flow in three steps: pick words by date, choose one word from a list, then
 * write an English sentence that an AI judge grades. WordSentencePage keeps the current step in a
 * string state and shows DateWordPickerScreen, a LazyColumn of WordRevealRow items, or a writing
 * form. All of its state is held with remember, so it resets once the page leaves composition.
 * When the caller passes a non-empty words list, the picker step is skipped, and backing out of
 * the list exits the page instead of returning to the picker. WordRevealRow splits each row into a
 * clickable word half and a definition half hidden under a draggable panel that snaps open or
 * shut.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.AIWritingJudge
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun WordSentencePage(
    context: Context,
    viewModel: DictionaryViewModel,
    source: WordPlanSource = WordPlanSource.LEARNED_WORDS,
    initialWord: String? = null,
    onExit: () -> Unit,
    words: List<String>? = null
) {
    // The step is one of "picker", "select_word" or "write". A non-empty words argument starts on
    // the list; null or empty words start on the picker.
    var state by remember { mutableStateOf(if (!words.isNullOrEmpty()) "select_word" else "picker") }
    // Holds either the caller's words or whatever the picker confirms. When it starts from the
    // picker, it stays empty until onConfirm replaces it.
    var pickedWords by remember { mutableStateOf(words ?: emptyList<String>()) }
    val authViewModel: AuthViewModel = viewModel()
    // The token is collected as state, so each judge request sends the latest value at the moment
    // the button is pressed.
    val token by authViewModel.token.collectAsState()

    var selectedWord by remember { mutableStateOf("") }
    var sentence by remember { mutableStateOf("") }
    var aiFeedback by remember { mutableStateOf<String?>(null) }

    // 已使用成功的单词集合（在本会话内）
    var usedWords by remember { mutableStateOf(emptySet<String>()) }
    // Judge requests run in this scope, which is tied to the page's composition rather than to a
    // single step, so a request that is still pending keeps running after the user leaves the
    // write step.
    val scope = rememberCoroutineScope()

    // 拦截系统返回键
    BackHandler(enabled = (state != "picker")) {
        when (state) {
            "select_word" -> if (!words.isNullOrEmpty()) onExit() else { state = "picker" }
            "write" -> { state = "select_word" }
        }
    }

    when (state) {
        "picker" -> {
            DateWordPickerScreen(
                context = context,
                title = "选择日期以获取单词",
                multiSelect = true,
                source = source,
                initialWord = initialWord,
                onConfirm = { list ->
                    pickedWords = list
                    state = "select_word"
                },
                onCancel = onExit
            )
        }
        "select_word" -> {
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("点击左侧单词进行造句", style = MaterialTheme.typography.titleLarge)
                Text("在右侧向右滑动可查看释义", style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(16.dp))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Each row's used flag is read from usedWords on every recomposition, so a
                    // word is struck through as soon as its judge call finishes.
                    items(pickedWords) { word ->
                        WordRevealRow(
                            word = word,
                            definition = viewModel.definitionOf(word),
                            used = usedWords.contains(word),
                            onWordClick = {
                                selectedWord = word
                                sentence = ""
                                aiFeedback = null
                                state = "write"
                            }
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // This branch matches the BackHandler rule, so the on-screen button and the system
                // back key lead to the same place.
                if (!words.isNullOrEmpty()) {
                    Button(onClick = onExit) { Text("返回") }
                } else {
                    Button(onClick = { state = "picker" }) { Text("返回上一步") }
                }
            }
        }
        "write" -> {
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("请用单词 “$selectedWord” 造一个英文句子：", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = sentence,
                    onValueChange = { sentence = it },
                    label = { Text("输入你的句子") },
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(12.dp))
                // The word and the sentence are copied before the coroutine starts, so text edits
                // or a different word picked while the request is pending do not change what is
                // judged.
                Button(onClick = {
                    aiFeedback = "AI 正在分析，请稍等..."
                    val judgedWord = selectedWord
                    val judgedSentence = sentence
                    scope.launch {
                        // The word is marked as used only after judgeSentence returns, so a word
                        // stays unstruck while the request is pending. Each press starts a new
                        // coroutine, and whichever result finishes last overwrites aiFeedback.
                        val result = AIWritingJudge.judgeSentence(judgedWord, judgedSentence, token)
                        // Switching words clears aiFeedback and changes selectedWord, so a late
                        // result for the old word is dropped instead of shown under the new one.
                        // If the user comes back to the same word, a late result still appears.
                        if (selectedWord == judgedWord) aiFeedback = result
                        // The word is added even when its feedback was dropped. Because usedWords
                        // is a set, judging the same word again adds nothing new.
                        usedWords = usedWords + judgedWord
                    }
                }) { Text("AI 批改并保存") }
                // The feedback block shows the "analysing" placeholder first, then the judge
                // result once one arrives.
                aiFeedback?.let { feedback ->
                    Spacer(Modifier.height(16.dp))
                    Text("AI反馈：", style = MaterialTheme.typography.titleMedium)
                    Text(feedback)
                }
                Spacer(Modifier.height(24.dp))
                Row {
                    Button(onClick = { state = "select_word" }) { Text("返回上一步") }
                    Spacer(Modifier.width(12.dp))
                    Button(onClick = onExit) { Text("结束练习") }
                }
            }
        }
    }
}

@Composable
fun WordRevealRow(
    word: String,
    definition: String,
    used: Boolean,
    onWordClick: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // The offset of the overlay panel in pixels, starting closed at 0. Dragging changes it with
    // snapTo, and releasing it animates with animateTo.
    val offsetX = remember { Animatable(0f) }
    // Stays 0 until the first layout pass. Until then the drag clamp and the snap target are both
    // 0, so the panel cannot move.
    var rowWidthPx by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .onSizeChanged { rowWidthPx = it.width },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 左侧可点击的单词区
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable { onWordClick() }
                .padding(16.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                text = word,
                style = if (used) {
                    // A used word is shown in faded red with a line through it. Unused words are
                    // bold.
                    MaterialTheme.typography.titleMedium.copy(color = Color.Red.copy(alpha = 0.7f), textDecoration = TextDecoration.LineThrough)
                } else {
                    MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                }
            )
        }
        // 右侧区域：底层释义，上层可拖动的提示块
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            // This definition layer is drawn first, so the overlay declared after it paints on top
            // until it is dragged aside.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.tertiaryContainer)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                Text(
                    text = definition,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // 覆盖在上方的可拖动提示块，拖开后露出右侧释义
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .background(MaterialTheme.colorScheme.secondaryContainer)
                    .pointerInput(Unit) {
                        // pointerInput(Unit) keeps one gesture detector for the life of the row.
                        // It reads rowWidthPx through state at each event, so it still sees later
                        // size changes.
                        detectHorizontalDragGestures(
                            onDragEnd = {
                                // 吸附效果：超过一半就完全展开
                                scope.launch {
                                    // Both halves share the row width, so rowWidthPx / 2 is the
                                    // width of the definition half, and rowWidthPx / 4 is half of
                                    // that. For an 800 px row, a release past 200 px opens the
                                    // panel to 400 px; anything less closes it to 0.
                                    val target = if (offsetX.value > rowWidthPx / 4f) rowWidthPx / 2f else 0f
                                    offsetX.animateTo(target)
                                }
                            },
                            onHorizontalDrag = { change, dragAmount ->
                                change.consume()
                                scope.launch {
                                    // Each drag event launches its own snap that reads the current
                                    // value when it runs. The offset is kept between closed (0)
                                    // and fully open, where the panel has moved one half width and
                                    // the definition is fully visible.
                                    val newValue = (offsetX.value + dragAmount).coerceIn(0f, rowWidthPx / 2f)
                                    offsetX.snapTo(newValue)
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = "向右滑动显示释义",
                    tint = MaterialTheme.colorScheme.onSecondaryContainer
                )
            }
        }
    }
}
