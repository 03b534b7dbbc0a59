/*
 * Shared colour constants for the screens in this package, given as ARGB hex literals.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.ui.graphics.Color

// savana 配色（页面背景、次要文字与强调色）
val savanaBackground = Color(0xFFFAF6EE)
val savanaSecondaryText = Color(0xFF8C8273)
val savanaAccent = Color(0xFFD98E3F)
val savanaText = Color(0xFF3E3A33)

// candy 配色
val candyBlue = Color(0xFF4A90E2)
