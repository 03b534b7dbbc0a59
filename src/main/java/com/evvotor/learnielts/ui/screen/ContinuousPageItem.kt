/*
 * Renders one page of an issue in continuous reading. It looks up the page's detail under a
 * "page_N" key and asks the view model for the page's two image URLs in a coroutine. It then shows
 * the page viewer above one text button per titled article.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.PeriodicalIssue
import com.evvotor.learnielts.ui.component.PdfPageViewer
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * 连续阅读模式的一页：页面（同翻页模式的 URL），下面列出本页有标题的文章，点按打开。
 */
@Composable
internal fun ContinuousPageItem(
    issue: PeriodicalIssue,
    pageNumber: Int,
    isLocalMode: Boolean,
    articleViewModel: ArticleViewModel,
    onArticleClick: (PeriodicalArticle) -> Unit
) {
    // The key is "page_" plus the number, so page 3 reads issue.pages["page_3"]. A missing key
    // gives null, and the article list below then shows nothing.
    val pageDetail = issue.pages["page_$pageNumber"]
    // Holds the pair passed to the viewer. It starts as two empty strings until getPageUrls
    // returns.
    var urls by remember { mutableStateOf(Pair("", "")) }
    // Reruns when the page number or the local-mode flag changes, so switching modes fetches a new
    // pair for the same page.
    LaunchedEffect(pageNumber, isLocalMode) {
        urls = articleViewModel.getPageUrls(pageDetail, pageNumber)
    }
    Column(modifier = Modifier.padding(bottom = 12.dp)) {
        PdfPageViewer(urls.first, urls.second, modifier = Modifier.fillMaxWidth().aspectRatio(0.7f), contentDescription = "Page $pageNumber")
        pageDetail?.articles?.filter { !it.title.isNullOrBlank() }?.forEach { article ->
            TextButton(onClick = { onArticleClick(article) }) { Text(article.title ?: "") }
        }
    }
}
