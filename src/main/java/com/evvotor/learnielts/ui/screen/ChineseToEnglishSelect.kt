/*
 * Runs a spelling quiz. Each question shows a hint, and the learner builds the target word one
 * letter at a time by picking from four letter buttons. ChineseToEnglishSelect owns all the state:
 * the question index, the letters picked so far, the answering flag, the feedback state and the
 * results list. The other composables only draw from what it passes them. When the picked string
 * reaches the word's length, it is judged ignoring case, and recordAnswer runs in a coroutine to
 * store a Quad, pause 1.5 seconds, then reset and advance. Once the index passes the last
 * question, onFinish gets a copy of the results tagged "medium_recall_choice".
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaMint

import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

// ==========================================
// 选字模式
// ==========================================

@Composable
fun ChineseToEnglishSelect(
    questions: List<Pair<String, String>>,
    onFinish: (List<Quad>, String) -> Unit,
    onBack: () -> Unit
) {
    // Routes the system back gesture to the same onBack used by the top bar's close button.
    BackHandler { onBack() }
    var currentIndex by remember { mutableIntStateOf(0) }
    // Holds the letters picked so far for the current question; its length is the index of the
    // next slot to fill.
    var selected by remember { mutableStateOf("") }
    // Goes false while a finished answer is shown, which hides the option row so no letters can be
    // added during the pause.
    var isAnswering by remember { mutableStateOf(true) }
    var feedbackState by remember { mutableStateOf(TestFeedbackState.Idle) }
    // A snapshot list kept across recompositions; recordAnswer appends one Quad per finished
    // question.
    val results = remember { mutableStateListOf<Quad>() }
    val coroutineScope = rememberCoroutineScope()

    // LaunchedEffect(Unit) calls onFinish once when this branch enters composition, not on every
    // recomposition, and return skips drawing the quiz. An empty question list lands here at once
    // and finishes with an empty result list.
    if (currentIndex >= questions.size) {
        LaunchedEffect(Unit) { onFinish(results.toList(), "medium_recall_choice") }
        return
    }

    val (targetWord, hint) = questions[currentIndex]
    // Slots, options and the next-letter lookup all use the lowercase form, so "Apple" is spelled
    // and shown as "apple".
    val targetLower = targetWord.lowercase()
    // 当前需要输入的正确字母
    val correctChar = targetLower.getOrNull(selected.length)

    // Keyed on selected.length and currentIndex, so the options reshuffle only after a pick or a
    // new question. Example: for "cat" with "c" picked, correctChar is 'a', and the list is three
    // other random letters plus 'a', shuffled, such as [k, a, q, x]. Once the word is full,
    // correctChar is null and there are no options.
    val options = remember(selected.length, currentIndex) {
        if (correctChar == null) emptyList()
        else ('a'..'z').filter { it != correctChar }.shuffled().take(3).plus(correctChar).shuffled()
    }

    // Counts the current question as reached, so question 1 of 4 gives 0.25 and the last gives
    // 1.0.
    val progress = if (questions.isEmpty()) 0f else (currentIndex + 1).toFloat() / questions.size

    Scaffold(
        topBar = { SavanaTopBar("选择填词", currentIndex, questions.size, progress, onBack) },
        containerColor = savanaBackground
    ) { padding ->
        Box(modifier = Modifier.padding(padding).fillMaxSize()) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(16.dp))
                QuestionCard(hint)
                Spacer(Modifier.height(24.dp))
                WordSlotsFlow(targetWord = targetLower, currentInput = selected, state = feedbackState)
                // The weighted spacer takes the free height, pushing the letter prompt and options
                // toward the bottom.
                Spacer(Modifier.weight(1f))

                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("请选择下一个字母", color = savanaSecondaryText, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(bottom = 20.dp))

                    // Buttons show only while answering and while a next letter exists. After
                    // reset, selected is empty, so the first letter of the new word is offered.
                    if (isAnswering && correctChar != null) {
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            options.forEach { char ->
                                LetterOptionButton(char = char, modifier = Modifier.weight(1f)) {
                                    // Any pick is appended, right or wrong, and nothing is checked
                                    // per letter. For "cat", picking c, b, t gives "cbt", which is
                                    // judged only when the word is full.
                                    val newInput = selected + char
                                    selected = newInput

                                    // 判定逻辑：不区分大小写比较
                                    if (newInput.length == targetLower.length) {
                                        // Cleared before judging so the option row disappears in
                                        // the same recomposition that shows the result.
                                        isAnswering = false
                                        // Compared to the original word ignoring case, so the
                                        // lowercase-only options never fail on case alone.
                                        val isCorrect = newInput.equals(targetWord, ignoreCase = true)
                                        feedbackState = if (isCorrect) TestFeedbackState.Correct else TestFeedbackState.Incorrect

                                        // Launched in the composition's scope so the delay does
                                        // not block the UI; the job is cancelled if this screen
                                        // leaves composition.
                                        coroutineScope.launch {
                                            // The state setters are passed as lambdas because
                                            // recordAnswer cannot write this function's delegated
                                            // locals directly.
                                            recordAnswer(results, targetWord, hint, newInput, isCorrect, { selected = it }, { feedbackState = it }, { currentIndex++ }, { isAnswering = it })
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Leaves space at the bottom, where FeedbackPopup is drawn 150 dp above the bottom
                // edge.
                Spacer(Modifier.height(200.dp))
            }
            // Shown only for Correct or Incorrect, because FeedbackPopup draws any non-Correct
            // state as an error and so must not receive Idle.
            if (feedbackState != TestFeedbackState.Idle) FeedbackPopup(feedbackState, Modifier.align(Alignment.BottomCenter).padding(bottom = 150.dp))
        }
    }
}

/**
 * 顶部导航：返回按钮、标题与进度条
 */
@Composable
fun SavanaTopBar(title: String, index: Int, total: Int, progress: Float, onBack: () -> Unit) {
    // Stacks the close button and centred title, then the progress track, then the "题目 n / total"
    // counter.
    Column(Modifier.fillMaxWidth().background(savanaBackground).padding(bottom = 10.dp), horizontalAlignment = Alignment.Start) {
        Box(modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Text(
                    text = "×",
                    color = savanaText,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 24.sp
                )
            }
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center),
                style = MaterialTheme.typography.titleMedium.copy(color = savanaText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            )
        }
        // Eases the bar to each new progress value instead of jumping when the question changes.
        val animatedProgress by animateFloatAsState(targetValue = progress, label = "progress")
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(10.dp).clip(RoundedCornerShape(5.dp)).background(Color.Gray.copy(alpha = 0.2f))) {
            // fillMaxWidth(fraction) fills that share of the grey track, so 0.25 fills a quarter
            // with the mint-to-green gradient.
            Box(Modifier.fillMaxHeight().fillMaxWidth(animatedProgress).background(Brush.horizontalGradient(colors = listOf(savanaMint, candyGreen))))
        }
        // index is zero-based, so the first question reads 1.
        Text("题目 ${index + 1} / $total", modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp), color = savanaSecondaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Shows the hint text under a fixed prompt in a white rounded card.
 */
@Composable
fun QuestionCard(chinese: String) {
    Card(
        modifier = Modifier.fillMaxWidth().shadow(elevation = 15.dp, shape = RoundedCornerShape(24.dp), ambientColor = savanaText.copy(alpha = 0.05f), spotColor = savanaText.copy(alpha = 0.1f)),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.Start) {
            Text("请根据释义拼写单词", color = savanaSecondaryText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            Text(chinese, color = savanaText, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold, lineHeight = 28.sp))
            Spacer(Modifier.height(8.dp))
            // The "展开完整释义" row is clickable but its handler does nothing.
            Row(modifier = Modifier.clickable { }, verticalAlignment = Alignment.CenterVertically) {
                Text("展开完整释义", color = candyBlue, style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * Draws one slot per character of targetWord and fills slots from the start with currentInput's
 * characters.
 */
@Composable
fun WordSlotsFlow(targetWord: String, currentInput: String, state: TestFeedbackState = TestFeedbackState.Idle) {
    val slotSize = 40.dp
    val slotHeight = 50.dp
    val textSize = 24.sp

    // At most eight slots per row, so a 10-letter word wraps into rows of 8 and 2, each centred.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalArrangement = Arrangement.Center,
        maxItemsInEachRow = 8
    ) {
        targetWord.forEachIndexed { index, _ ->
            val charAtIndex = currentInput.getOrNull(index)
            val hasChar = charAtIndex != null
            // True only for the slot at currentInput.length, the next one to fill; a full input
            // has no cursor slot.
            val isCursor = index == currentInput.length

            // 状态色逻辑：空槽为灰，输入后为绿(正确)、红(错误)、蓝(占位)
            val statusColor = when {
                // Once judged, every slot takes the result colour, overriding the filled and
                // cursor colours.
                state != TestFeedbackState.Idle -> if (state == TestFeedbackState.Correct) candyGreen else candyPink
                hasChar || isCursor -> candyBlue
                else -> Color.LightGray.copy(alpha = 0.5f)
            }

            Box(
                modifier = Modifier.padding(4.dp)
                    .size(slotSize, slotHeight)
                    .border(if (!hasChar && !isCursor && state == TestFeedbackState.Idle) 1.5.dp else 2.dp, statusColor, RoundedCornerShape(12.dp))
                    .background(if (state == TestFeedbackState.Correct) candyGreen.copy(alpha = 0.2f) else Color.Transparent, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                if (charAtIndex != null) {
                    Text(charAtIndex.toString(), color = statusColor, style = MaterialTheme.typography.headlineMedium.copy(fontSize = textSize, fontWeight = FontWeight.Bold))
                }
            }
        }
    }
}

/**
 * A white raised tile that shows one letter and calls onClick when tapped; the caller sets width
 * through modifier.
 */
@Composable
fun LetterOptionButton(char: Char, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(64.dp).shadow(4.dp, RoundedCornerShape(16.dp), spotColor = savanaText.copy(alpha = 0.15f)),
        shape = RoundedCornerShape(16.dp),
        color = Color.White
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(char.toString(), color = candyBlue, style = MaterialTheme.typography.titleLarge.copy(fontSize = 24.sp, fontWeight = FontWeight.Bold))
        }
    }
}

@Composable
fun FeedbackPopup(state: TestFeedbackState, modifier: Modifier = Modifier) {
    // Anything other than Correct is shown with the pink cross and "拼写错误".
    val isCorrect = state == TestFeedbackState.Correct
    val statusColor = if (isCorrect) candyGreen else candyPink
    val icon = if (isCorrect) Icons.Filled.Check else Icons.Filled.Close
    Card(modifier = modifier.shadow(10.dp, RoundedCornerShape(20.dp)), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(modifier = Modifier.padding(horizontal = 48.dp, vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(modifier = Modifier.size(56.dp).background(statusColor.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(32.dp), tint = statusColor)
            }
            Spacer(Modifier.height(16.dp))
            Text(if (isCorrect) "拼写正确!" else "拼写错误", color = statusColor, style = MaterialTheme.typography.titleMedium.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold))
        }
    }
}

// 记下本题结果，停留 1.5 秒让用户看清反馈，再清空输入进入下一题
private suspend fun recordAnswer(
    results: SnapshotStateList<Quad>,
    targetWord: String,
    hint: String,
    input: String,
    isCorrect: Boolean,
    setSelected: (String) -> Unit,
    setFeedback: (TestFeedbackState) -> Unit,
    advance: () -> Unit,
    setAnswering: (Boolean) -> Unit
) {
    // The result is stored before the pause, so it is kept even if the coroutine is cancelled
    // during the delay.
    results.add(Quad(targetWord, hint, input, isCorrect))
    delay(1500)
    // Input and feedback are cleared before advancing, so the next question starts with empty idle
    // slots. isAnswering is set last, so the buttons return only after the index has moved. If the
    // index passes the last question, the next composition takes the finish branch.
    setSelected("")
    setFeedback(TestFeedbackState.Idle)
    advance()
    setAnswering(true)
}
