/*
 * Composables for drawer menus: a bold grey section title, and a rounded white row with a tinted
 * icon tile, a label and an optional description. A second overload passes an empty description,
 * so only the title appears.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// 菜单分组标题
@Composable
fun SectionTitle(title: String) {
    // The small start padding lines the heading up with the menu rows below it.
    Text(
        text = title,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
        color = Color(0xFF636E72)
    )
}

// 糖果色菜单项：圆角白底，左侧彩色图标块
@Composable
fun CandyMenuItem(
    icon: ImageVector,
    label: String,
    description: String,
    accentColor: Color,
    onClick: () -> Unit
) {
    // clip comes before background and clickable so the white fill and the ripple follow the
    // rounded corners. padding comes after clickable so the whole padded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile uses the accent color at 15% alpha, while the icon below is drawn in the full
        // accent color.
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(accentColor.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center
        ) {
            // The icon is decorative; the label text carries the meaning for accessibility.
            Icon(icon, contentDescription = null, tint = accentColor)
        }
        // Gap between the icon tile and the text.
        Spacer(modifier = Modifier.width(12.dp))
        Column {
            Text(label, fontWeight = FontWeight.Bold, color = Color(0xFF2D3436))
            // An empty description draws no second line, which the title-only overload relies on.
            if (description.isNotEmpty()) Text(description, style = MaterialTheme.typography.bodySmall, color = Color(0xFF636E72))
        }
    }
}

// 只有标题的菜单项（如分类下的词表）
@Composable
fun CandyMenuItem(icon: ImageVector, title: String, accentColor: Color, onClick: () -> Unit) =
    CandyMenuItem(icon, title, "", accentColor, onClick)
