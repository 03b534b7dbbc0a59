/*
 * Renders a recitation sentence as an AnnotatedString, styling matched tokens bold in the primary
 * colour and other text grey, then publishes it through the given state.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import com.evvotor.learnielts.data.model.RecitationSentence
import com.evvotor.learnielts.utils.WordToken

fun buildRecitationSentence(
    sentence: RecitationSentence,
    matchedTokens: Set<WordToken>,
    primaryColor: Color,
    annotatedSentence: MutableState<AnnotatedString>
) {
    val builder = AnnotatedString.Builder()
    var cursor = 0

    sentence.originalTokens.forEach { token ->
        val color = if (matchedTokens.contains(token)) primaryColor else Color.DarkGray
        val weight = if (matchedTokens.contains(token)) FontWeight.Bold else FontWeight.Normal

        // Text between tokens, e.g. ", " between tokens at 0–2 and 4–9, is appended in grey;
        // tokens must come in ascending start order, or a gap is dropped.
        if (token.start > cursor) {
            builder.withStyle(SpanStyle(color = Color.Gray)) {
                append(sentence.sentence.substring(cursor, token.start))
            }
        }

        builder.withStyle(SpanStyle(color = color, fontWeight = weight)) {
            append(token.word)
        }
        cursor = token.end
    }

    // Text after the last token, such as final punctuation, is also grey; with no tokens the
    // cursor stays 0 and the whole sentence is grey.
    if (cursor < sentence.sentence.length) {
        builder.withStyle(SpanStyle(color = Color.Gray)) {
            append(sentence.sentence.substring(cursor))
        }
    }

    annotatedSentence.value = builder.toAnnotatedString()
}
