/*
 * Shows one article snippet as a card: a 180dp cropped cover image on top, then the title and,
 * when present, the source underneath. When autoPlay is true, an infinite transition scales the
 * image between 1 and 1.08 over 8 seconds each way. clipToBounds keeps the enlarged picture inside
 * its box. Taps on the image are forwarded to onImageClick, and nothing else on the card is
 * clickable.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * 今日头条卡片：封面图（点按打开文章）、标题与来源；autoPlay 时封面缓慢推近循环播放。
 */
@Composable
fun DailyTopNewsCard(
    article: ArticleSnippet,
    onImageClick: () -> Unit,
    articleViewModel: ArticleViewModel,
    autoPlay: Boolean = false
) {
    // With autoPlay false, the initial and target values are both 1f, so the transition keeps
    // running but the scale stays at 1. RepeatMode.Reverse makes it go from 1 to 1.08 in 8000 ms
    // and then back, instead of snapping back to 1 after each pass.
    val zoom = rememberInfiniteTransition(label = "topNews").animateFloat(
        initialValue = 1f, targetValue = if (autoPlay) 1.08f else 1f,
        animationSpec = infiniteRepeatable(tween(8000), RepeatMode.Reverse), label = "zoom"
    )
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column {
            // A null thumbnailUrl gives AsyncImage a null model and skips ApiClient.contentUrl.
            // clipToBounds comes before scale so the scaled drawing is cut to the 180dp box.
            AsyncImage(
                model = article.thumbnailUrl?.let(ApiClient::contentUrl),
                contentDescription = article.title,
                modifier = Modifier.fillMaxWidth().height(180.dp).clipToBounds()
                    .scale(zoom.value).clickable(onClick = onImageClick),
                contentScale = ContentScale.Crop
            )
            Column(modifier = Modifier.padding(12.dp)) {
                // A null title shows the fixed fallback text, so the title line is never missing.
                Text(article.title ?: "标题加载失败", style = MaterialTheme.typography.titleMedium)
                // When source is null, the second line is left out entirely rather than drawn
                // empty.
                article.source?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = Color.Gray) }
            }
        }
    }
}
