/*
 * Shows a right-aligned row of two buttons for one writing prompt. One sends the user's text for
 * AI correction and the other publishes it as a community post. Both read the same caller-owned
 * text and loading state, and the caller's lambdas decide where success navigates. A missing
 * prompt title falls back to "Writing Practice" as the post title.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.CommunityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun WritingActionButtons(
    articleViewModel: ArticleViewModel,
    promptSnippet: ArticleSnippet,
    onNavigateToFeedback: () -> Unit,
    scope: CoroutineScope,
    context: Context,
    communityViewModel: CommunityViewModel,
    promptDetailState: State<ArticleDetail?>,
    onNavigateToCommunity: () -> Unit,
    userWritingState: MutableState<String>,
    isLoadingState: State<Boolean>
) {
    // Reading these through `by` delegates inside composition means any change to them recomposes
    // the row and re-checks both enabled flags. For example, text of "   " gives isNotBlank false,
    // so both buttons are disabled.
    val promptDetail by promptDetailState
    val userWriting by userWritingState
    val isLoading by isLoadingState

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // AI批改按钮
        Button(
            onClick = {
                articleViewModel.submitWritingForCorrection(promptSnippet.id, userWriting) { isTaskCompleted ->
                    if (isTaskCompleted) {
                        // Navigation to feedback happens only when the view model's callback
                        // reports that the task completed.
                        onNavigateToFeedback()
                    } else {
                        // On failure, nothing navigates and the text stays in place, so the user
                        // can press the button again once it is re-enabled.
                        scope.launch {
                            showRetryMessage(context)
                        }
                    }
                }
            },
            enabled = userWriting.isNotBlank() && !isLoading,
            content = {
                if (isLoading) {
                    // While loading, the spinner takes the place of the label. It is kept at 24dp
                    // to fit the button and uses onPrimary to contrast with the filled button
                    // colour.
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                } else {
                    Text(text = "提交AI批改")
                }
            },
        )
        // Keeps a fixed 12dp gap between the filled and outlined buttons.
        Spacer(modifier = Modifier.width(12.dp))

        // 社区按钮
        OutlinedButton(
            onClick = {
                val title = promptDetail?.title ?: "Writing Practice"
                communityViewModel.createPost(title, userWriting, "", null, context) { postResponse ->
                    if (postResponse != null) {
                        // The success toast is launched in the passed scope, while
                        // onNavigateToCommunity is called right away without waiting for that
                        // coroutine.
                        scope.launch {
                            Toast.makeText(context, "发布成功！", Toast.LENGTH_SHORT).show()
                        }
                        onNavigateToCommunity()
                    } else {
                        // A null response counts as failure. The user stays on this screen with
                        // their text intact.
                        scope.launch {
                            Toast.makeText(context, "发布失败，请重试", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
            enabled = userWriting.isNotBlank() && !isLoading,
            content = outlinedButtonContent
        )
    }
}
