/*
 * Runs a multiple-choice quiz in which each question shows a meaning and the user picks the
 * matching word from shuffled candidates. MeaningToWordSelect holds the question index and the
 * collected results, plus per-question state keyed on that index. It fetches distractors from the
 * view model for each question and renders MeaningCardContent and one CandyAnswerButton per
 * candidate. A tap records a result, shakes the card if the answer is wrong, waits one second and
 * advances the index. Once the index passes the last question, onFinish receives the results and a
 * mode tag.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaMint
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes questions as (correct word, meaning) pairs and asks them in list order. It reports the
 * answers through onFinish only after the last question; leaving through onBack discards them.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun MeaningToWordSelect(
    questions: List<Pair<String, String>>, // List of (correctWord, meaning)
    viewModel: DictionaryViewModel,
    onFinish: (List<Quad>, String) -> Unit,
    onBack: () -> Unit
) {
    // The system back gesture goes to onBack, just like the close button, so neither path calls
    // onFinish.
    BackHandler { onBack() }
    var currentIndex by remember { mutableIntStateOf(0) }
    // This is not keyed, so it survives index changes and gains exactly one entry per answered
    // question.
    val results = remember { mutableStateListOf<Quad>() }
    
    // These four states are keyed on currentIndex, so each new question starts with empty
    // candidates, no selection, no answer and a collapsed meaning.
    var candidates by remember(currentIndex) { mutableStateOf(listOf<String>()) }
    var selectedWord by remember(currentIndex) { mutableStateOf<String?>(null) }
    var isAnswered by remember(currentIndex) { mutableStateOf(false) }
    var isMeaningShown by remember(currentIndex) { mutableStateOf(false) }
    
    // This is shared across questions. Every shake sequence ends at 0f, so the next card starts
    // centred.
    val shakeAnim = remember { Animatable(0f) }
    val coroutineScope = rememberCoroutineScope()
    // The current question counts as reached. With 10 questions, index 0 fills 0.1 of the bar and
    // index 9 fills all of it; an empty list gives 0f instead of dividing by zero.
    val animatedProgress = if (questions.isEmpty()) 0f else (currentIndex + 1).toFloat() / questions.size
    
    // With an empty question list this branch is taken at once, and onFinish gets an empty list.
    // LaunchedEffect(Unit) fires onFinish once while this branch stays composed. The return keeps
    // the indexing below from running past the end.
    if (currentIndex >= questions.size) {
        LaunchedEffect(Unit) { 
            Log.d("MeaningToWordSelect", "Test finished.")
            onFinish(results.toList(), "medium_recall_select") 
        }
        return
    }
    
    // This line is reached only when currentIndex is below questions.size.
    val (correctWord, meaning) = questions[currentIndex]

    // Runs once per question. The correct word is appended and the list shuffled, so its position
    // varies. Even if no distractors come back, candidates holds at least the correct word.
    LaunchedEffect(currentIndex) {
        val distractors = viewModel.getRandomDistractorWords(correctWord)
        candidates = (distractors + correctWord).shuffled()
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(savanaBackground)
    ) {
        // statusBarsPadding keeps the header clear of the status bar.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // --- Header ---
            Box(modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.Default.Close, contentDescription = "Exit", tint = savanaText)
                }
                Text("以意选词", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, color = savanaText, fontSize=18.sp), modifier = Modifier.align(Alignment.Center))
            }
            
            // --- Progress Bar ---
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp)) {
                // The grey track is always full width. The inner gradient fill takes the
                // animatedProgress fraction of that width.
                Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape).background(Color.Gray.copy(alpha=0.2f))) {
                    Box(modifier = Modifier.fillMaxWidth(animatedProgress).fillMaxHeight().clip(CircleShape).background(Brush.horizontalGradient(listOf(savanaMint, candyGreen))))
                }
                Spacer(modifier=Modifier.height(8.dp))
                // Shows a 1-based position, matching the progress fraction above.
                Text("题目 ${currentIndex+1} / ${questions.size}", modifier = Modifier.align(Alignment.CenterHorizontally), style=MaterialTheme.typography.bodySmall, color=savanaSecondaryText)
            }

            // --- Quiz Content ---
            if (candidates.isEmpty()) {
                // The spinner is shown only until the LaunchedEffect for this question assigns
                // candidates.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = savanaMint)
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(modifier = Modifier.height(16.dp))
                    
                    // --- Meaning Card ---
                    val cardInteractionSource = remember { MutableInteractionSource() }
                    // The card moves sideways by shakeAnim.value dp. A tap without ripple toggles
                    // isMeaningShown, which changes only the line limit in MeaningCardContent.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .offset(x = shakeAnim.value.dp)
                            .shadow(15.dp, RoundedCornerShape(24.dp), spotColor = savanaText.copy(alpha = 0.1f))
                            .clickable(
                                interactionSource = cardInteractionSource,
                                indication = null, // Remove ripple
                                onClick = { isMeaningShown = !isMeaningShown }
                            ),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        MeaningCardContent(meaning, isMeaningShown)
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // --- Candy Answer Buttons ---
                    candidates.forEach { word ->
                        val isSelected = (selectedWord == word)
                        // After any answer, every candidate equal to correctWord ignoring case is
                        // marked correct, so the right word is revealed even after a wrong pick.
                        // isSelected uses exact equality, but correctness ignores case.
                        val isCorrect = isAnswered && (word.equals(correctWord, ignoreCase = true))
                        // Only the chosen word can be marked incorrect, and only when it differs
                        // from correctWord ignoring case.
                        val isIncorrect = isAnswered && (selectedWord == word) && (!word.equals(correctWord, ignoreCase = true))
                        
                        CandyAnswerButton(
                            text = word,
                            isSelected = isSelected,
                            isCorrect = isCorrect,
                            isIncorrect = isIncorrect,
                            isAnswered = isAnswered,
                            onClick = {
                                if (!isAnswered) {
                                    // The isAnswered guard, together with the buttons being
                                    // disabled, stops a second answer during the one-second pause.
                                    selectedWord = word
                                    val correct = word.equals(correctWord, ignoreCase = true)
                                    isAnswered = true
                                    // The result is recorded immediately, as correct word,
                                    // meaning, chosen word and correctness, before any animation
                                    // or delay.
                                    results.add(Quad(correctWord, meaning, word, correct))
                                    // This runs in the composition's scope, so leaving the screen
                                    // cancels the pending advance.
                                    coroutineScope.launch { 
                                        if (!correct) {
                                            // Shake the meaning card on a wrong answer
                                            for (shakeOffset in listOf(10f, -10f, 6f, -6f, 0f)) {
                                                shakeAnim.animateTo(shakeOffset)
                                            }
                                        }
                                        // The pause keeps the green and pink feedback visible
                                        // before the next question. Incrementing the index then
                                        // replaces the keyed state with fresh values.
                                        delay(1000)
                                        selectedWord = null
                                        isAnswered = false
                                        isMeaningShown = false
                                        // When this reaches questions.size, the next composition
                                        // takes the finish branch above.
                                        currentIndex = currentIndex + 1
                                    }
                                }
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * Colours use the priority correct, then incorrect, then selected, then neutral. When the user
 * picks the right word, isCorrect and isSelected are both true, and green wins.
 */
@Composable
fun CandyAnswerButton(
    text: String,
    isSelected: Boolean,
    isCorrect: Boolean,
    isIncorrect: Boolean,
    isAnswered: Boolean,
    onClick: () -> Unit
) {
    val backgroundColor = when {
        isCorrect -> candyGreen.copy(alpha = 0.15f)
        isIncorrect -> candyPink.copy(alpha = 0.15f)
        isSelected -> candyBlue.copy(alpha = 0.15f)
        else -> Color.White
    }
    val borderColor = when {
        isCorrect -> candyGreen
        isIncorrect -> candyPink
        isSelected -> candyBlue
        else -> Color.Transparent
    }
    val textColor = when {
        isCorrect -> candyGreen
        isIncorrect -> candyPink
        isSelected -> candyBlue
        else -> savanaText
    }
    // Only neutral buttons are raised; any highlighted state sits flat.
    val elevation = if (!isCorrect && !isIncorrect && !isSelected) 4.dp else 0.dp

    // The disabled colours copy the enabled ones. Otherwise answered buttons, which are disabled,
    // would lose their green or pink feedback to the default greyed look.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isAnswered,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColor,
            contentColor = textColor,
            disabledContainerColor = backgroundColor,
            disabledContentColor = textColor
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = elevation, pressedElevation = 0.dp, disabledElevation = 0.dp),
        border = if (borderColor != Color.Transparent) BorderStroke(2.dp, borderColor) else null,
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                modifier = Modifier.weight(1f),
                color = textColor,
                style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, fontSize = 18.sp)
            )
            // The trailing marker is a check for the right word, a pink circle with a cross for a
            // wrong pick, and an empty ring otherwise.
            if (isCorrect) {
                Icon(Icons.Default.CheckCircle, contentDescription = "Correct", modifier = Modifier.size(24.dp), tint = candyGreen)
            } else if (isIncorrect) {
                Box(
                    modifier = Modifier.size(24.dp).background(candyPink, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Wrong", modifier = Modifier.size(16.dp), tint = Color.White)
                }
            } else {
                Box(modifier = Modifier.size(20.dp).border(2.dp, Color.Gray.copy(alpha = 0.2f), CircleShape))
            }
        }
    }
}

// 释义卡片：点击展开/收起完整释义
@Composable
fun MeaningCardContent(meaning: String, isMeaningShown: Boolean) {
    Column(modifier = Modifier.padding(24.dp)) {
        Text("请选择对应的单词", color = savanaSecondaryText, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // Collapsed, the meaning is clipped to 4 lines; Int.MAX_VALUE removes the limit when
        // expanded.
        Text(
            text = meaning,
            color = savanaText,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            maxLines = if (isMeaningShown) Int.MAX_VALUE else 4,
            lineHeight = 32.sp
        )
        Spacer(Modifier.height(12.dp))
        // This label only reflects the state; the tap itself is handled by the surrounding card in
        // MeaningToWordSelect.
        Text(
            text = if (isMeaningShown) "收起释义" else "展开完整释义",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            fontSize = 14.sp,
            color = candyBlue
        )
    }
}
