/*
 * Builds the face of a study flashcard for one word as a composable lambda and switches its body
 * between viewing, typing and speaking modes. The card does not own any state: the caller passes
 * in MutableState holders and lists, and this code reads and writes them. Gestures, typed answers,
 * speech results and the end of the circle overlay each update that shared state. Follow-up steps
 * (afterTypedWord, returnToViewing) run in the caller's coroutine scope.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evvotor.learnielts.ui.component.CircleAnimationOverlay
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.wajahatkarim.flippable.FlippableController

import kotlinx.coroutines.launch

@Composable
internal fun FlipCardContent(
    word: String,
    authViewModel: AuthViewModel,
    plan: PlanInfo?,
    flipController: FlippableController,
    scope: kotlinx.coroutines.CoroutineScope,
    displayWords: SnapshotStateList<String>,
    showCircleAnimation: MutableState<Boolean>,
    isFlipping: MutableState<Boolean>,
    isFront: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    viewModel: DictionaryViewModel,
    cardMode: MutableState<CardMode>,
    currentSentenceInfo: MutableState<Pair<String, Int>?>,
    focusRequester: FocusRequester,
    focusManager: FocusManager,
    typeInput: MutableState<String>,
    typeResult: MutableState<TypeResult>
) = @Composable {
    // The Box stacks its children, so the CircleAnimationOverlay added last is drawn above
    // whichever mode is showing. When the overlay finishes, it marks the word familiar under the
    // plan name, or under null when there is no plan. It then removes the first matching entry
    // from displayWords and clears the flag so the overlay hides.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF2B2B2B))
            .pointerInput(word) {
                // pointerInput is keyed on word, so the gesture coroutine is cancelled and
                // restarted with fresh captured values whenever the card shows a different word.
                // All flip, familiar and expand state goes to the handler as shared holders, not
                // copies.
                flipCardGestureHandler(
                    authViewModel = authViewModel,
                    word = word,
                    plan = plan,
                    displayWords = displayWords,
                    showCircleAnimation = showCircleAnimation,
                    flipController = flipController,
                    scope = scope,
                    isFlipping = isFlipping,
                    isFront = isFront,
                    expanded = expanded
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Reading cardMode.value here subscribes this composition to it, so any writer, such as
        // afterTypedWord or returnToViewing, triggers a recompose into the new branch.
        when (cardMode.value) {
            CardMode.VIEWING -> {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = word,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.headlineLarge
                    )

                    // Only the String half of the pair is used here. When the holder is null,
                    // neither the spacer nor the sentence text is composed.
                    currentSentenceInfo.value?.first?.let { sentence ->
                        Spacer(modifier = Modifier.height(24.dp))
                        Text(
                            text = sentence,
                            color = Color.White.copy(alpha = 0.8f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge
                        )
                    }
                }
            }

            CardMode.TYPING -> {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Shows one underscore per character as a length hint. For example, "cat"
                    // gives "_ _ _ ", and trim drops the trailing space to leave "_ _ _".
                    Text(
                        text = "_ ".repeat(word.length).trim(),
                        color = Color.White,
                        letterSpacing = 4.sp,
                        style = MaterialTheme.typography.headlineLarge
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // The field is controlled, so every keystroke goes through onValueChange and
                    // typeInput holds the only copy of the text.
                    OutlinedTextField(
                        value = typeInput.value,
                        onValueChange = { input ->
                            typeInput.value = input
                            if (input.length == word.length) {
                                // The answer is judged only when the input length is exactly the
                                // word length. For "apple", judging happens on the fifth
                                // character, and shorter input is never graded. Clearing focus
                                // first hides the keyboard before the result shows.
                                focusManager.clearFocus()
                                // The comparison ignores case, so "Apple" typed against "apple" is
                                // CORRECT. Any other string of the same length is INCORRECT.
                                typeResult.value =
                                    if (input.equals(word, ignoreCase = true)) TypeResult.CORRECT else TypeResult.INCORRECT
                                // afterTypedWord gets the same holders so it can act on the
                                // result, mode and input after grading. Launching it keeps this
                                // non-suspending callback from blocking.
                                scope.launch {
                                    afterTypedWord(
                                        typeResult = typeResult,
                                        cardMode = cardMode,
                                        typeInput = typeInput
                                    )
                                }
                            }
                        },
                        modifier = Modifier.focusRequester(focusRequester),
                        label = { Text("Type the word") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(
                            onDone = {
                                focusManager.clearFocus()
                            }
                        ),
                        singleLine = true,
                        colors = TextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color.Transparent,
                            unfocusedContainerColor = Color.Transparent,
                            cursorColor = Color.White,
                            focusedIndicatorColor = Color.White,
                            unfocusedIndicatorColor = Color.Gray,
                            focusedLabelColor = Color.White,
                            unfocusedLabelColor = Color.Gray
                        )
                    )

                    // Feedback icon
                    if (typeResult.value != TypeResult.NONE) {
                        // Green check for CORRECT, red error icon for INCORRECT. The whole icon is
                        // absent while the result is NONE.
                        Icon(
                            imageVector = if (typeResult.value == TypeResult.CORRECT) Icons.Default.CheckCircle else Icons.Default.Error,
                            contentDescription = "Result",
                            tint = if (typeResult.value == TypeResult.CORRECT) Color.Green else Color.Red,
                            modifier = Modifier
                                .padding(top = 16.dp)
                                .size(48.dp)
                        )
                    }

                    // Request focus when card opens
                    LaunchedEffect(Unit) {
                        // The effect is keyed on Unit, so it runs once each time the TYPING branch
                        // enters composition. Leaving the mode and coming back runs it again, but
                        // recomposing while typing does not.
                        requestFocusOnLaunch(focusRequester)
                    }
                }
            }

            CardMode.SPEAKING -> {
                // The speech result value is ignored. Any result, whatever its content, launches
                // returnToViewing, which moves the card back to VIEWING.
                SpeechPracticeComponent(
                    word,
                    authViewModel,
                    viewModel,
                    onResult = { _ -> scope.launch { returnToViewing(cardMode = cardMode) } },
                )
            }
        }

        // Circle animation overlay
        CircleAnimationOverlay(
            visible = showCircleAnimation.value,
            onFinished = {
                authViewModel.markWordAsFamiliar(word, plan?.planName)
                // Remove this word from the current display queue
                displayWords.remove(word)
                showCircleAnimation.value = false
            }
        )
    }
}
