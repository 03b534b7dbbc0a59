/*
 * Runs a multiple-choice quiz in which each word is shown with up to four simplified definitions
 * and the learner taps one. WordToMeaningSelect keeps the question index, the per-question
 * selection and feedback flags, and a growing result list in Compose state. An effect keyed on the
 * index builds each question's options from the view model's distractors. Tapping an option
 * records a Quad and shows feedback, and the bottom button moves to the next index. Once the index
 * passes the last question, the results go to onFinish. OptionButton turns the answer flags into
 * colors and an icon, and WordQuestionItem draws the word card.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.shape.CircleShape

import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaMint
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * Each question is a word paired with its raw definition. onFinish receives one Quad per answered
 * question, in answer order, plus a fixed tag string. An empty question list finishes at once with
 * an empty result list.
 */
@Composable
fun WordToMeaningSelect(
    questions: List<Pair<String, String>>,
    viewModel: DictionaryViewModel,
    onFinish: (List<Quad>, String) -> Unit,
    onBack: () -> Unit
) {
    // Runs from 0 to questions.size. Reaching questions.size is what ends the quiz, so only the
    // Next button may increment it.
    var currentIndex by remember { mutableIntStateOf(0) }
    // Appended once per question by the option click handler and never cleared here, so its size
    // equals the number of answered questions.
    val results = remember { mutableStateListOf<Quad>() }
    // Holds the tapped option's text. Options are distinct strings, so comparing by text marks at
    // most one option.
    var selectedAnswer by remember { mutableStateOf<String?>(null) }
    // Set together with selectedAnswer on the first tap. It both locks further taps and shows the
    // Next button.
    var showingFeedback by remember { mutableStateOf(false) }
    
    // System back behaves like the header's back button
    BackHandler(enabled = true) {
        onBack()
    }

    // If index exceeds bounds, we finish
    if (currentIndex >= questions.size) {
        // Keyed on Unit, so onFinish fires once for this composition of the finished branch, not
        // on every recomposition.
        LaunchedEffect(Unit) {
            Log.d("Test", "Test finished, calling central handler.")
            // toList() passes a snapshot, so the handler does not hold the live state list.
            onFinish(results.toList(), "low_selection")
        }
        // Returning early is required: past the end, questions[currentIndex] below would throw an
        // out-of-bounds exception.
        return
    }

    val item = questions[currentIndex]
    val word = item.first
    // Simplified before display. If simplify yields null, the fixed placeholder text becomes the
    // correct option, and it is still matched and recorded like any other option.
    val rawCorrectDef = item.second // Raw string
    
    // Process the correct answer
    val correctAnswerSimpl = ChineseDefinitionExtractor.simplify(rawCorrectDef) ?: "（无释义）"
    
    // Candidates should be derived from the same source, so they will be clean
    var candidates by remember(currentIndex) { mutableStateOf<List<String>>(emptyList()) }

    // Load candidates
    LaunchedEffect(currentIndex) {
        // Clears the previous question's answer state before the new options appear. The Next
        // button only clears showingFeedback, not selectedAnswer.
        selectedAnswer = null
        showingFeedback = false
        
        // Example: distractors simplify to A, B, A, correct, C, D. Filtering out the correct text
        // gives A, B, A, C, D. distinct gives A, B, C, D. take(3) keeps A, B, C, and adding the
        // correct answer yields four shuffled options. Fewer usable distractors give fewer
        // options, but never fewer than one.
        val randomDistractors = viewModel.getRandomDistractorDefinitions(word)
        
        // Clean up distractors too!
        val cleanDistractors = randomDistractors.mapNotNull { 
            // mapNotNull drops distractors that simplify to null, so they never become empty
            // options.
            ChineseDefinitionExtractor.simplify(it) 
        }
        
        // Filter out if it accidentally matches correct answer (unlikely but possible)
        // DEDUPLICATE: Use distinct() to avoid showing same meaning twice
        val validDistractors = cleanDistractors
            .filter { it != correctAnswerSimpl }
            .distinct()
            .take(3)
            
        // Combine and shuffle
        candidates = (validDistractors + correctAnswerSimpl).shuffled()
    }
    
    // UI
    Box(modifier = Modifier.fillMaxSize().background(savanaBackground)) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top
        ) {
            // Header with Back Button / Title
            Box(modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
                IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.Gray)
                }
                Text(
                    text = "以词选意",
                    modifier = Modifier.align(Alignment.Center),
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.Bold,
                        fontSize = 18.sp,
                        color = savanaText
                    )
                )
            }

            // Progress Bar
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(CircleShape)
                        .background(Color.Gray.copy(alpha = 0.2f))
                ) {
                    // Counts the current question as done, so the bar is never empty. Example:
                    // index 2 of 10 gives (2+1)/10 = 0.3. coerceAtLeast(1) keeps the divisor
                    // nonzero.
                    val progress = (currentIndex + 1f) / questions.size.coerceAtLeast(1)
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .fillMaxHeight()
                            .clip(CircleShape)
                            .background(
                                brush = Brush.horizontalGradient(
                                    colors = listOf(savanaMint, candyGreen)
                                )
                            )
                    )
                }
                
                Text(
                    text = "题目 ${currentIndex + 1} / ${questions.size}",
                    color = savanaSecondaryText,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium
                )
            }
            
            // Question Card (Word)
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 20.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item {
                    // The word card is the first list item, so it scrolls together with the
                    // options.
                    WordQuestionItem(word)
                }
                
                // Options
                items(candidates.size) { index ->
                    val option = candidates[index]
                    // This becomes true only after a tap, because selection and feedback are set
                    // at the same moment.
                    val isSelected = selectedAnswer == option
                    // The correct option is highlighted after any answer, even when the learner
                    // picked a different one.
                    val isCorrect = showingFeedback && option == correctAnswerSimpl
                    // Only the tapped option can turn red. The other wrong options stay neutral.
                    val isWrong = showingFeedback && isSelected && option != correctAnswerSimpl
                    
                    // Neutral options stay enabled after answering. Their clicks are ignored by
                    // the showingFeedback guard below, so only the first tap per question is
                    // recorded.
                    OptionButton(
                        text = option,
                        selected = isSelected,
                        isCorrect = isCorrect,
                        isWrong = isWrong,
                        onClick = {
                            if (!showingFeedback) {
                                selectedAnswer = option
                                showingFeedback = true
                                // The chosen option is compared by text against the simplified
                                // correct answer, the same form used to build the candidates.
                                val isCorrectAnswer = option == correctAnswerSimpl
                                
                                // Save detailed result using existing Quad class
                                // We save 'option' as userAnswer for analysis
                                results.add(
                                    Quad(
                                        word = word,
                                        chinese = correctAnswerSimpl,
                                        userAnswer = option,
                                        correct = isCorrectAnswer
                                    )
                                )
                            }
                        }
                    )
                }
                
                item {
                    // Keeps the last option scrollable above the overlaid Next button.
                    Spacer(modifier = Modifier.height(100.dp)) // Space for bottom button
                }
            }
        }
        
        // Feedback Area / Next Button (Bottom)
        AnimatedVisibility(
            visible = showingFeedback,
            modifier = Modifier.align(Alignment.BottomCenter).padding(20.dp),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            // Shown only while feedback is visible, so a question cannot be skipped without an
            // answer.
            Button(
                onClick = {
                    if (showingFeedback) {
                        showingFeedback = false
                        // On the last question this makes currentIndex equal questions.size, and
                        // the next composition takes the finish branch.
                        currentIndex++
                    }
                },
                modifier = Modifier.fillMaxWidth().height(56.dp).shadow(8.dp, RoundedCornerShape(16.dp), spotColor = savanaAccent.copy(0.4f)),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = savanaAccent, contentColor = Color.White)
            ) {
                // currentIndex is still the answered question here, so the last question's button
                // reads as the finish label.
                Text(
                    if (currentIndex < questions.size - 1) "下一题" else "完成",
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                )
            }
        }
    }
}

/**
 * Draws one answer choice. Its colors are chosen in priority order: correct, then wrong, then
 * selected, then neutral.
 */
@Composable
private fun OptionButton(
    text: String,
    selected: Boolean,
    isCorrect: Boolean,
    isWrong: Boolean,
    onClick: () -> Unit
) {
    // Determine visual state
    val containerColor = when {
        isCorrect -> candyGreen.copy(alpha = 0.15f)
        isWrong -> candyPink.copy(alpha = 0.15f)
        // Applies only when selected is true and no feedback flag is set.
        selected -> candyBlue.copy(alpha = 0.15f) // Selected but no feedback yet
        else -> Color.White
    }
    
    val borderColor = when {
        isCorrect -> candyGreen
        isWrong -> candyPink
        selected -> candyBlue
        else -> Color.Transparent
    }
    
    val contentColor = when {
        isCorrect -> candyGreen
        isWrong -> candyPink
        selected -> candyBlue
        else -> savanaText
    }
    
    // Only neutral options are raised. Any highlighted option lies flat to set it apart.
    val shadowElevation = if (isCorrect || isWrong || selected) 0.dp else 5.dp

    // Disabled for the correct and wrong states, so revealed answers take no clicks. A neutral
    // option stays clickable.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isCorrect && !isWrong, // Disable if already answered
        shape = RoundedCornerShape(16.dp),
        color = containerColor,
        shadowElevation = shadowElevation,
        border = if (borderColor != Color.Transparent) BorderStroke(2.dp, borderColor) else null
    ) {
        // Each state ends with the same 16 dp spacer and then an icon or ring, so the text column
        // keeps nearly the same width in every state.
        Row(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Option Text
            Text(
                text = text,
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
                maxLines = 2
            )
            
            // Status Icon
            if (isCorrect) {
                Spacer(modifier = Modifier.width(16.dp))
                Icon(Icons.Filled.CheckCircle, contentDescription = "Correct", tint = candyGreen, modifier = Modifier.size(24.dp))
            } else if (isWrong) {
                Spacer(modifier = Modifier.width(16.dp))
                Icon(Icons.Filled.Close, contentDescription = "Wrong", tint = candyPink, modifier = Modifier.size(24.dp).background(candyPink.copy(0.2f), CircleShape))
            } else {
                Spacer(modifier = Modifier.width(16.dp))
                // An empty ring stands in for the status icon on options that are neither correct
                // nor wrong.
                Box(modifier = Modifier.size(20.dp).background(Color.Transparent, CircleShape).itemBorder(2.dp, Color.Gray.copy(0.3f), CircleShape))
            }
        }
    }
}

// 题目卡片：要选出释义的单词
@Composable
fun WordQuestionItem(word: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("请选择正确的释义", color = savanaSecondaryText, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(12.dp))
            // The word is shown as given, without simplification.
            Text(word, color = savanaText, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// Transparent background plus a border, both in the given shape
@Composable
fun Modifier.itemBorder(width: Dp, color: Color, shape: Shape): Modifier {
    // then appends these modifiers after the receiver's own, so earlier modifiers such as size set
    // the area that the shape fills and outlines.
    return this.then(
        Modifier
            .background(Color.Transparent, shape)
            .border(width, color, shape)
    )
}
