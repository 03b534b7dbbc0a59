/*
 * Renders one follow-read pager page, with the target sentence in the top half and the latest
 * recognized text in the bottom half. The sentence is split into tokens by matching it against
 * itself. The text is then rebuilt from those tokens: gaps between tokens are appended unstyled,
 * and each token is drawn green and bold if it appears in matchedTokens. Reading
 * matchedTokens.value and recognitionResult.value during composition makes the page recompose
 * whenever either state changes.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.SentenceData
import com.evvotor.learnielts.utils.RecitationMatcher
import com.evvotor.learnielts.utils.RecognitionResultData
import com.evvotor.learnielts.utils.WordToken

/**
 * The content composable of a single page in the follow-read [HorizontalPager].
 * Renders the target sentence with matched keywords highlighted on top, and the
 * recognized text below.
 */
@Composable
internal fun PagerScope.FollowReadPageContent(
    pageIndex: Int,
    sentences: List<SentenceData>,
    matchedTokens: State<Set<WordToken>>,
    recognitionResult: State<RecognitionResultData?>,
) {
    // pageIndex must be a valid index into sentences, otherwise this throws.
    val currentSentenceData = sentences[pageIndex]

    // Both child boxes use weight 1f, so they split the page height equally.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 目标文本（顶部）- 关键词高亮显示
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            val annotatedString = buildAnnotatedString {
                // Matching the sentence with itself yields its tokens with character offsets;
                // sorting by start keeps lastEnd at or below each next start, provided tokens do
                // not overlap.
                val tokens = RecitationMatcher.match(
                    originalText = currentSentenceData.text,
                    recognizedText = currentSentenceData.text
                ).sortedBy { it.start }

                var lastEnd = 0

                for (token in tokens) {
                    // Copies the punctuation and spaces before this token unstyled; for "Hi, you"
                    // with tokens Hi(0,2) and you(4,7), this appends "" and then ", ".
                    append(currentSentenceData.text.substring(lastEnd, token.start))

                    // Requiring the same start offset means a repeated word, such as a second
                    // "the", is highlighted only at the occurrence that was matched.
                    val isMatched = matchedTokens.value.any { matchedToken ->
                        matchedToken.start == token.start &&
                                matchedToken.word.equals(token.word, ignoreCase = true)
                    }

                    val color = if (isMatched) Color(0xFF4CAF50) else Color.Black

                    withStyle(
                        style = SpanStyle(
                            color = color,
                            fontWeight = if (isMatched) FontWeight.Bold else FontWeight.Normal
                        )
                    ) {
                        append(token.word)
                    }

                    lastEnd = token.end
                }

                // Appends any text after the last token; with no tokens, the whole sentence stays
                // plain.
                append(currentSentenceData.text.substring(lastEnd))
            }

            // Lets a long sentence scroll inside its half of the page.
            val scrollState = rememberScrollState()
            Text(
                text = annotatedString,
                modifier = Modifier
                    .align(Alignment.Center)
                    .verticalScroll(scrollState),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall
            )
        }

        // 识别结果
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Shows the prompt until a recognition result exists.
            Text(
                text = recognitionResult.value?.recognizedText ?: "长按麦克风开始跟读",
                color = Color.Gray,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}
