package com.evvotor.learnielts.ui.screen

import androidx.compose.ui.graphics.Color

// savana 配色（页面背景与次要文字）
val savanaBackground = Color(0xFFFAF6EE)
val savanaSecondaryText = Color(0xFF8C8273)
