/*
 * Runs a word-to-definition matching drill in Compose, serving the session's pairs in rounds of up
 * to five, with words in their list order on the left and the same round's definitions shuffled on
 * the right. Tapping a word selects it. Tapping a definition then checks the pair against a map
 * built from the session pairs, and either marks the word matched or flashes both cells and
 * records the word as missed for the whole session. Once every distinct word in a round is
 * matched, that round's pairs are dropped from the remaining list, and an effect keyed on that
 * list starts the next round. When the list is empty, onFinish gets one result per original pair
 * plus the tag "low_match". MatchItem draws each cell's animated state and CandyProgressBar shows
 * how many pairs are done out of the total.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.R
import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaMint
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 单词与释义配对消除的练习界面，每轮最多取 5 对题目。
@Composable
fun WordMeaningMatchScreen(
    initialSessionPairs: List<Pair<String, String>>,
    onFinish: (List<Quad>, String) -> Unit,
    onBack: () -> Unit
) {
    // The system back gesture goes to the same onBack callback as the undo icon in the header, so
    // both exits behave alike.
    BackHandler { onBack() }

    // 保存在整个测试过程中需要记住的题目
    var remainingPairs by remember { mutableStateOf(initialSessionPairs) }

    // 当前在屏幕上显示的、从 `remainingPairs` 中提取的当前轮次题目
    var currentRoundData by remember { mutableStateOf<Pair<List<String>, List<String>>?>(null) }

    // 当前轮次内已匹配成功的单词
    var matchedWordsInRound by remember { mutableStateOf<Set<String>>(emptySet()) }
    // 用户当前选中的单词
    var selectedWord by remember { mutableStateOf<String?>(null) }
    // 当前轮次内答错的配对
    var incorrectSelection by remember { mutableStateOf<Pair<String?, String?>>(null to null) }
    // 用于跟踪整个“测试会话”中所有答错的独立单词
    var incorrectWordsInSession by remember { mutableStateOf<Set<String>>(emptySet()) }

    // Bound to this composition, so the round-completion coroutine launched from a click is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()

    // 没有剩余题目时上报结果，否则取出下一轮题目
    fun startNewRound() {
        // An empty remaining list means the session is over, so results are reported instead of
        // building a round.
        if (remainingPairs.isEmpty()) {
            // Results follow the order of initialSessionPairs, not the order of rounds. A word
            // that was ever mismatched gets the label "错误" and false, and every other word gets
            // "正确" and true.
            val results = initialSessionPairs.map { pair ->
                Quad(
                    pair.first,
                    pair.second,
                    if (incorrectWordsInSession.contains(pair.first)) "错误" else "正确",
                    !incorrectWordsInSession.contains(pair.first)
                )
            }
            Log.d("调试", "Test finished, calling central handler.")
            onFinish(results, "low_match")
            return
        }
        // A round is at most five pairs. With 12 pairs the rounds are 5, 5 and then 2, because
        // take returns fewer when fewer remain.
        val roundPairs = remainingPairs.take(5)
        // Only the definitions are shuffled, so a word's row does not show where its definition
        // sits.
        currentRoundData = roundPairs.map { it.first } to roundPairs.map { it.second }.shuffled()
        // Matched words and the selection are scoped to one round and reset here.
        // incorrectWordsInSession is not reset, so a miss lasts for the whole session.
        matchedWordsInRound = emptySet()
        selectedWord = null
    }

    // 剩余题目变化时开始新一轮
    LaunchedEffect(remainingPairs) {
        // This effect reruns whenever remainingPairs is replaced, for example by the drop after a
        // finished round. The empty case is left to the completion handler so that it does not
        // report twice.
        if (remainingPairs.isNotEmpty()) {
            startNewRound()
        }
    }
    // Runs once on first composition. An empty session is finished at once with an empty result
    // list, and the loading spinner stays up because no round is built.
    LaunchedEffect(Unit) {
        if (initialSessionPairs.isNotEmpty()) {
            startNewRound()
        } else {
            Log.d("调试", "Initial pairs empty, finishing immediately.")
            onFinish(emptyList(), "low_match")
        }
    }
    // 自动处理错误选项的“闪烁”动画
    LaunchedEffect(incorrectSelection) {
        // Restarting is automatic: a new wrong pair changes the effect key, which cancels the
        // pending delay and restarts the 800 ms flash.
        if (incorrectSelection.first != null) {
            delay(800)
            // Clearing both halves lets the word and definition cells fall back to their normal
            // colors.
            incorrectSelection = null to null
        }
    }

    Box(modifier = Modifier
        .fillMaxSize()
        .background(savanaBackground), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(
                        painter = painterResource(id = R.drawable.outline_undo_24),
                        contentDescription = "返回",
                        tint = savanaText
                    )
                }
                Text(
                    "词意匹配",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = savanaText,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier.align(Alignment.Center)
                )
            }

            // Progress counts whole rounds only. For 12 pairs it shows 0/12 until the first round
            // is cleared, then 5/12, because remainingPairs shrinks one round at a time.
            CandyProgressBar(
                completed = initialSessionPairs.size - remainingPairs.size,
                total = initialSessionPairs.size,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 10.dp)
            )

        Text(
            "点击单词和对应的释义进行消除",
            color = savanaText,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Bold),
            modifier = Modifier
                .padding(bottom = 16.dp)
                .align(Alignment.CenterHorizontally)
        )

        // A null round means startNewRound has not run yet, or the session was empty.
        if (currentRoundData == null) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = candyBlue)
            }
        } else {
            // The !! holds because this branch runs only after the null check above in the same
            // composition.
            val (wordsInRound, definitionsInRound) = currentRoundData!!

            // This is the answer key for the visible words. If a word occurs in more than one
            // session pair, toMap keeps the definition of the last pair.
            val definitionsMap = initialSessionPairs
                .filter { wordsInRound.contains(it.first) }
                .toMap()

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // A word cell stays tappable until its word is matched, and tapping another
                    // word simply replaces the selection.
                    wordsInRound.forEach { word ->
                        val isMatched = matchedWordsInRound.contains(word)
                        val isSelected = selectedWord == word
                        // Only the word half of the wrong pair flashes in this column.
                        val isIncorrect = incorrectSelection.first == word

                        MatchItem(
                            text = word,
                            isSelected = isSelected,
                            isMatched = isMatched,
                            isIncorrect = isIncorrect,
                            onClick = {
                                if (!isMatched) {
                                    selectedWord = word
                                }
                            }
                        )
                    }
                }

                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Definitions may repeat across words, so a cell's matched state comes from
                    // counting rather than from a single lookup.
                    definitionsInRound.forEachIndexed { index, definition ->
                        val correspondingWord = definitionsMap.entries.find { it.value == definition }?.key
                        val earlierSame = definitionsInRound.take(index).count { it == definition }
                        // A definition cell counts as matched when more words with this definition
                        // are matched than there are identical definitions before it. With
                        // definitions ["a","x","a"] and one matched word whose definition is "a",
                        // index 0 has 1 > 0 and turns green, while index 2 has 1 > 1 and stays
                        // open.
                        val isMatched = definitionsMap.count { it.value == definition && matchedWordsInRound.contains(it.key) } > earlierSame
                        val isIncorrect = incorrectSelection.second == definition

                        MatchItem(
                            text = definition,
                            isSelected = false,
                            isMatched = isMatched,
                            isIncorrect = isIncorrect,
                            onClick = {
                                if (!isMatched && selectedWord != null) {
                                    val wordToMatch = selectedWord!!
                                    // Correctness is judged by definition text, so any cell
                                    // showing the right text is accepted, including either copy of
                                    // a repeated definition.
                                    if (definitionsMap[wordToMatch] == definition) {
                                        matchedWordsInRound = matchedWordsInRound + wordToMatch
                                        selectedWord = null

                                        // The round ends when every shown word is in the matched
                                        // set. Because the set removes duplicates, it is compared
                                        // with the number of distinct words in the round.
                                        if (matchedWordsInRound.size == wordsInRound.distinct().size) {
                                            // 本轮全部匹配完成，移除本轮题目；题目做完则上报结果
                                            scope.launch {
                                                // Dropping wordsInRound.size removes exactly the
                                                // pairs taken for this round, because the round was
                                                // made with take(5) from the front of the same list.
                                                remainingPairs = remainingPairs.drop(wordsInRound.size)
                                                // An empty list is reported here, because the
                                                // remainingPairs effect skips the empty case. The
                                                // last round stays on screen, all green, after
                                                // onFinish is called.
                                                if (remainingPairs.isEmpty()) {
                                                    val results = initialSessionPairs.map { pair ->
                                                        Quad(
                                                            pair.first,
                                                            pair.second,
                                                            if (incorrectWordsInSession.contains(pair.first)) "错误" else "正确",
                                                            !incorrectWordsInSession.contains(pair.first)
                                                        )
                                                    }
                                                    onFinish(results, "low_match")
                                                }
                                            }
                                        }
                                    } else {
                                        // 记录错误
                                        incorrectWordsInSession = incorrectWordsInSession + wordToMatch
                                        // 界面反馈 (“闪烁”动画)
                                        incorrectSelection = wordToMatch to definition
                                        // Clearing the selection forces the user to pick a word
                                        // again before the next definition tap.
                                        selectedWord = null
                                    }
                                }
                            }
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
    }
}

/**
 * Draws one tappable answer cell whose colors, shadow, fade and scale follow its state. Matched
 * wins over incorrect, and incorrect wins over selected, so a matched cell never flashes pink.
 */
@Composable
private fun MatchItem(
    text: String, isSelected: Boolean, isMatched: Boolean, isIncorrect: Boolean, onClick: () -> Unit
) {
    val targetBackgroundColor = when {
        isMatched -> candyGreen.copy(alpha = 0.2f)
        isIncorrect -> candyPink.copy(alpha = 0.2f)
        isSelected -> candyBlue.copy(alpha = 0.2f)
        else -> Color.White
    }
    val targetBorderColor = when {
        isMatched -> candyGreen
        isIncorrect -> candyPink
        isSelected -> candyBlue
        else -> Color.Transparent
    }
    val targetTextColor = when {
        isMatched -> candyGreen
        isIncorrect -> candyPink
        isSelected -> candyBlue
        else -> savanaText
    }

    val animatedBackgroundColor by animateColorAsState(targetBackgroundColor, tween(300), label = "bgColor")
    val animatedBorderColor by animateColorAsState(targetBorderColor, tween(300), label = "borderColor")
    val animatedTextColor by animateColorAsState(targetTextColor, tween(300), label = "textColor")
    // The shadow appears only in the idle state and drops to zero while a cell is selected,
    // matched or flashing.
    val animatedElevation by animateDpAsState(if (!isSelected && !isMatched && !isIncorrect) 4.dp else 0.dp, label = "shadow")

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(70.dp)
            .shadow(
                elevation = animatedElevation,
                shape = RoundedCornerShape(12.dp),
                clip = false,
                ambientColor = savanaText.copy(alpha = 0.05f),
                spotColor = savanaText.copy(alpha = 0.15f)
            )
            .clip(RoundedCornerShape(12.dp))
            .background(animatedBackgroundColor)
            .border(width = 2.dp, color = animatedBorderColor, shape = RoundedCornerShape(12.dp))
            .clickable(enabled = !isMatched, onClick = onClick)
            .graphicsLayer {
                // Matched cells fade to 60% opacity, and only the selected cell grows by 5%.
                alpha = if (isMatched) 0.6f else 1.0f
                scaleX = if (isSelected) 1.05f else 1f
                scaleY = if (isSelected) 1.05f else 1f
            },
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = animatedTextColor,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = if (text.length < 15) FontWeight.Bold else FontWeight.Medium),
            textAlign = TextAlign.Center,
            lineHeight = MaterialTheme.typography.bodyLarge.lineHeight * 0.9,
            maxLines = 3,
            modifier = Modifier.padding(8.dp)
        )
    }
}

/**
 * Shows a rounded bar filled by completed/total with a gradient, and a text label below it.
 */
@Composable
fun CandyProgressBar(
    completed: Int,
    total: Int,
    modifier: Modifier = Modifier
) {
    // The total of zero case returns 0 so that an empty session does not divide by zero. For 5 of
    // 12 the fill width is about 0.417 of the track.
    val progress = if (total > 0) completed.toFloat() / total.toFloat() else 0f
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .height(10.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(5.dp))
                .background(Color.Gray.copy(alpha = 0.2f))
        ) {
            // The inner box is sized as a fraction of the gray track, so the fill always stays
            // within the bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(5.dp))
                    .background(
                        Brush.horizontalGradient(listOf(savanaMint, candyGreen))
                    )
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            "已完成 $completed / $total",
            color = savanaSecondaryText,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
