/*
 * Small profile-header helpers: two styled text composables, and a plain function that draws the
 * app logo into a square bitmap.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.R
import com.evvotor.learnielts.ui.theme.CandyOrange
import com.evvotor.learnielts.ui.theme.CandyPink
import com.evvotor.learnielts.ui.theme.SavanaText

// 个人中心顶栏标题
@Composable
fun SavaStyledTitle() {
    Text("个人中心", color = SavanaText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

// 渐变色昵称
@Composable
fun SavaGradientName(name: String) {
    // The brush paints a pink-to-orange linear gradient across the text instead of a single
    // colour.
    Text(
        text = name,
        style = TextStyle(brush = Brush.linearGradient(listOf(CandyPink, CandyOrange))),
        fontSize = 22.sp,
        fontWeight = FontWeight.Black
    )
}

/**
 * Preview only: the app logo drawn into a bitmap and cut to its centred square, like a 1:1 crop.
 * Null when the drawable cannot be loaded.
 */
fun createCroppedPreviewBitmap(context: Context): Bitmap? {
    val drawable = context.getDrawable(R.drawable.learnielts) ?: return null
    // side is the shorter intrinsic dimension. A drawable with no positive size, such as one
    // reporting -1, gives null.
    val side = minOf(drawable.intrinsicWidth, drawable.intrinsicHeight).takeIf { it > 0 } ?: return null
    val bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
    // Negative offsets centre the longer side. A 300×200 logo gives side 200, left -50 and top 0,
    // so the bounds run from -50 to 250 and the canvas keeps the middle 200 pixels.
    val left = (side - drawable.intrinsicWidth) / 2
    val top = (side - drawable.intrinsicHeight) / 2
    drawable.setBounds(left, top, left + drawable.intrinsicWidth, top + drawable.intrinsicHeight)
    drawable.draw(Canvas(bitmap))
    return bitmap
}
