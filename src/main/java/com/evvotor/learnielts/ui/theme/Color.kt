package com.evvotor.learnielts.ui.theme

import androidx.compose.ui.graphics.Color

// candy 配色
val candyPink = Color(0xFFFF6F91)
