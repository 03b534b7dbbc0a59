/*
 * Renders the definition side of a flip card as a dark rounded box that shows shortDef, or fullDef
 * once expanded. Tapping the box flips back to the front through the controller, marks isFront,
 * collapses the text and keeps isFlipping true for 500 ms. All state lives in MutableState holders
 * the caller owns and shares with the front face.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.wajahatkarim.flippable.FlippableController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun FlipCardFace(
    flipController: FlippableController,
    scope: CoroutineScope,
    isFlipping: MutableState<Boolean>,
    isFront: MutableState<Boolean>,
    expanded: MutableState<Boolean>,
    fullDef: String,
    shortDef: String
) {
    // 释义面：点击翻回正面
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFF2B2B2B))
            .clickable {
                // The guard drops taps while an earlier flip is still inside its 500 ms window, so
                // flip() is not called twice in a row.
                if (!isFlipping.value) {
                    isFlipping.value = true
                    flipController.flip()
                    // Resets the shared state so the front counts as shown and the next visit to
                    // this face starts collapsed on shortDef.
                    isFront.value = true
                    expanded.value = false
                    // Clearing the lock in a coroutine lets the click handler return at once; if
                    // scope is cancelled before the delay ends, isFlipping stays true and later
                    // taps are ignored.
                    scope.launch {
                        delay(500)
                        isFlipping.value = false
                    }
                }
            },
        contentAlignment = Alignment.Center
    ) {
        // The column scrolls so that a long fullDef stays reachable inside the fixed card.
        Column(
            Modifier
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (!expanded.value) shortDef else fullDef,
                color = Color.White,
                style = MaterialTheme.typography.bodyLarge
            )
            // The hint shows only while collapsed; once expanded, only the flip tap collapses the
            // text again.
            if (!expanded.value) {
                Spacer(modifier = Modifier.height(12.dp))
                // The hint has its own clickable that takes the tap, so tapping it expands the
                // text without flipping the card.
                Text(
                    "↓ 展开全部释义",
                    color = Color.LightGray,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { expanded.value = true }
                )
            }
        }
    }
}
