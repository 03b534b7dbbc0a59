/*
 * Shows one word as bold 24 sp text with 8 dp top padding. The word is a val fixed at
 * construction, so showing a different word takes a new CurrentWordText instance.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CurrentWordText(private val currentWord: String) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Text(
            text = currentWord,
            color = savanaText,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 8.dp)
        )
    }
}
