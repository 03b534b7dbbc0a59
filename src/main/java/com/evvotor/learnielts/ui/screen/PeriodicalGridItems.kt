/*
 * Adds one grid cell per periodical issue: cover, name, date and download status. Progress comes
 * from the view model's downloadProgress map keyed by savaFileName; a non-null entry replaces the
 * status text with a progress bar and hides the cover's download icon. Click and long-click
 * handlers are built by PeriodicalsListItemClick and PeriodicalsListDeleteClick from the issue,
 * its downloaded flag, the current progress and the shared itemToDelete state.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.PeriodicalViewModel

/**
 * 书架网格的格子：封面、刊名、日期与下载状态。点按下载或打开（PeriodicalsListItemClick），
 * 长按已下载的一期标记删除（PeriodicalsListDeleteClick）。
 */
@OptIn(ExperimentalFoundationApi::class)
fun LazyGridScope.periodicalGridItems(
    items: List<Pair<RemotePeriodicalItem, Boolean>>,
    periodicalViewModel: PeriodicalViewModel,
    userProfile: State<UserProfile?>,
    context: Context,
    onIssueClick: (String) -> Unit,
    itemToDelete: MutableState<RemotePeriodicalItem?>,
) {
    // savaFileName is the grid key, so it must be unique across items.
    items(items.size, key = { items[it].first.savaFileName }) { index ->
        val (item, isDownloaded) = items[index]
        // Each cell collects the whole progress map and reads only its own entry, found by file
        // name.
        val progress = periodicalViewModel.downloadProgress.collectAsState().value[item.savaFileName]
        // The handlers are rebuilt on each recomposition, so they always see the current
        // downloaded flag and progress.
        Column(
            modifier = Modifier.combinedClickable(
                onClick = PeriodicalsListItemClick(isDownloaded, context, item.savaFileName, onIssueClick, progress, periodicalViewModel, item, userProfile),
                onLongClick = PeriodicalsListDeleteClick(isDownloaded, item, itemToDelete),
            ),
        ) {
            // An aspect ratio of 0.72 makes height equal width / 0.72. For example, a 100 dp wide
            // cell gets a cover about 139 dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.72f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(savanaBackground),
                contentAlignment = Alignment.Center,
            ) {
                // Only the first cover URL is used. A null or empty list loads nothing and leaves
                // the background showing.
                AsyncImage(
                    model = item.coverImg?.firstOrNull(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // 未下载的一期在封面上标出下载图标
                if (!isDownloaded && progress == null) {
                    Icon(Icons.Default.CloudDownload, contentDescription = null, modifier = Modifier.size(32.dp), tint = candyBlue)
                }
            }
            Text(item.publicationName, style = MaterialTheme.typography.bodyMedium, color = savanaText, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(item.publicationDate, style = MaterialTheme.typography.bodySmall, color = savanaSecondaryText)
            // Progress is checked first, so a running download shows the bar even when the issue
            // is also flagged as downloaded.
            when {
                // LinearProgressIndicator takes a fraction from 0 to 1, so the stored progress is
                // drawn as that fraction.
                progress != null -> LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = candyBlue)
                isDownloaded -> Text("已下载", style = MaterialTheme.typography.labelSmall, color = candyBlue)
                else -> Text("点击下载", style = MaterialTheme.typography.labelSmall, color = savanaSecondaryText)
            }
        }
    }
}
