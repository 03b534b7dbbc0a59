/*
 * Only colorScheme is passed, so wrapped screens get Material 3 default typography and shapes with
 * the default light colors.
 */
package com.evvotor.learnielts.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// 应用主题：浅色方案，各页面自带 candy/savana 配色
@Composable
fun LearnIELTSTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = lightColorScheme(), content = content)
}
