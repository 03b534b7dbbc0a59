/*
 * Shows the book's name on one line and ends text that does not fit with an ellipsis.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import com.evvotor.learnielts.data.model.AudioBookSnippet

@Composable
internal fun BookNameText(bookSnippet: AudioBookSnippet) {
    Text(text = bookSnippet.bookName, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
