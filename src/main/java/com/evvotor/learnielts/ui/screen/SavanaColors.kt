package com.evvotor.learnielts.ui.screen

import androidx.compose.ui.graphics.Color

// savana 配色（页面背景与次要文字）
val savanaBackground = Color(0xFFFAF6EE)
val savanaSecondaryText = Color(0xFF8C8273)
val savanaText = Color(0xFF3E3A33)

// candy 配色
val candyBlue = Color(0xFF4A90E2)
