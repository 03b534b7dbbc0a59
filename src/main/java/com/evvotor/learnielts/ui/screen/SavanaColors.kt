package com.evvotor.learnielts.ui.screen

import androidx.compose.ui.graphics.Color

// savana 配色（页面背景、次要文字与强调色）
val savanaBackground = Color(0xFFFAF6EE)
val savanaSecondaryText = Color(0xFF8C8273)
val savanaAccent = Color(0xFFD98E3F)
