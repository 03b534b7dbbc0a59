/*
 * Shows one periodical issue that the ArticleViewModel loads from a URL. The issue can appear as
 * swipeable page images with tappable article hotspots, as a vertical scroll of pages, or as a
 * list of titled articles. PeriodicalReaderScreen holds the UI state: the reader mode, the view
 * mode and the selected article. Taps passed through onArticleClick or the list callback set
 * selectedArticle, which overlays ArticleReadView. The issue, the loading flag and the read IDs
 * are collected from view model flows, so a spinner shows until isLoading is false and an issue
 * exists.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.PeriodicalIssue
import com.evvotor.learnielts.ui.component.PdfPageViewer
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import kotlin.math.roundToInt

/**
 * Screen entry point. issueJsonUrl is what gets loaded, and its suffix also decides local mode;
 * onBack leaves the screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeriodicalReaderScreen(
    issueJsonUrl: String,
    articleViewModel: ArticleViewModel,
    onBack: () -> Unit
) {
    // Stays null until the view model publishes an issue, and the content area shows a spinner
    // until then.
    val issueDetail by articleViewModel.currentPeriodical.collectAsState()
    val isLoading by articleViewModel.isLoading.collectAsState()
    // readerMode picks between the page reader and the article list.
    var readerMode by remember { mutableStateOf(ReaderMode.PAGE_VIEW) }
    // A non-null value shows the ArticleReadView overlay, and setting it back to null closes it.
    var selectedArticle by remember { mutableStateOf<PeriodicalArticle?>(null) }

    // Only matters inside ReaderMode.PAGE_VIEW, where it chooses the paged or continuous layout;
    // it keeps its value while the list is open.
    var viewMode by remember { mutableStateOf(ReaderViewMode.PAGE_VIEW) }

    // IDs that the list marks with a check icon.
    val readArticleIds by articleViewModel.readArticleIds.collectAsState()

    // 接续页没有正文时，改为打开同 ID 且带正文的文章
    val onArticleClick = remember(issueDetail) {
        { article: PeriodicalArticle ->
            val hasContent = article.content?.isNotEmpty() == true
            if (hasContent) {
                selectedArticle = article
            } else {
                Log.d("Reader", "点击了接续页，正在查找头部文章 ID: ${article.id}")
                // Searches every page's articles, in map iteration order, for the first one with
                // the same id and non-empty content. For example, a contentless hotspot with id
                // "a3" on page 5 opens the entry "a3" that has paragraphs. If nothing matches, the
                // original contentless article is opened. The lambda is remembered per
                // issueDetail, so the search runs over the current issue.
                val solidArticle = issueDetail?.pages?.values?.flatMap { it.articles }
                    ?.find { it.id == article.id && !it.content.isNullOrEmpty() }
                selectedArticle = solidArticle ?: article
            }
        }
    }

    // Only the suffix is checked. The flag is passed to the page modes as isLocalMode, where it
    // keys the URL-resolving effect.
    val isSavaFile = remember(issueJsonUrl) { issueJsonUrl.endsWith(".sava") }

    // Reloads whenever the URL changes; the second argument is passed as null.
    LaunchedEffect(issueJsonUrl) {
        articleViewModel.loadSavaFile(issueJsonUrl, null)
    }

    // System back is handled in layers: an open article closes first, then list mode returns to
    // the page reader, and only after that does onBack run. The top bar arrow calls onBack
    // directly and skips these layers.
    BackHandler {
        when {
            selectedArticle != null -> {
                selectedArticle = null
            }
            readerMode == ReaderMode.LIST_VIEW -> {
                readerMode = ReaderMode.PAGE_VIEW
            }
            else -> {
                onBack()
            }
        }
    }

    Scaffold(
        topBar = {
           TopAppBar(
              title = {
                 Text(issueDetail?.issueInfo?.publicationName ?: "")
              },
              navigationIcon = {
                 IconButton(onClick = onBack) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                 }
              },
              actions = {
                 IconButton(onClick = {
                    viewMode = if (viewMode == ReaderViewMode.PAGE_VIEW) ReaderViewMode.CONTINUOUS_VIEW else ReaderViewMode.PAGE_VIEW
                 }) {
                    Icon(imageVector = Icons.Default.ViewAgenda, contentDescription = null)
                 }
                 IconButton(onClick = {
                    readerMode = if (readerMode == ReaderMode.LIST_VIEW) ReaderMode.PAGE_VIEW else ReaderMode.LIST_VIEW
                 }) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.List, contentDescription = null)
                 }
              },
           )
        }) { paddingValues ->
        Box(modifier = Modifier
            .fillMaxSize()
            .padding(paddingValues), contentAlignment = Alignment.TopStart) {
            // Copied into a local val so the smart cast to non-null holds for the calls below; a
            // delegated property cannot be smart cast.
            val currentIssue = issueDetail
            if (!isLoading && currentIssue != null) {
                when (readerMode) {
                    ReaderMode.PAGE_VIEW -> {
                        when (viewMode) {
                            ReaderViewMode.PAGE_VIEW -> PageViewMode(currentIssue, articleViewModel, isSavaFile, onArticleClick)
                            ReaderViewMode.CONTINUOUS_VIEW -> ContinuousViewMode(currentIssue, articleViewModel, isSavaFile, onArticleClick)
                        }
                    }
                    ReaderMode.LIST_VIEW -> {
                        // The list sets selectedArticle directly, without the same-ID content
                        // lookup that onArticleClick does.
                        ListViewMode(currentIssue, readArticleIds) { selectedArticle = it }
                    }
                }
            } else {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
        }
    }

    // Emitted after the Scaffold, and fades in whenever an article is selected.
    AnimatedVisibility(
        visible = selectedArticle != null,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        ArticleReadView(
            article = selectedArticle,
            onDismiss = { selectedArticle = null },
            articleViewModel = articleViewModel
        )
    }
}

@Composable
private fun PageViewMode(
    issue: PeriodicalIssue,
    articleViewModel: ArticleViewModel,
    isLocalMode: Boolean,
    onArticleClick: (PeriodicalArticle) -> Unit
) {
    // Page numbers are 1-based and are looked up as "page_N". A missing key leaves pageDetail
    // null, so that page still gets its URLs but shows no hotspots.
    val totalPages = issue.issueInfo.totalPagesCount
    val pagerState = rememberPagerState(pageCount = { totalPages })
    // beyondViewportPageCount = 1 keeps one neighbour on each side composed, so that page's URLs
    // start resolving before it is swiped into view.
    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1) { index ->
        val pageNumber = index + 1
        val pageDetail = issue.pages["page_$pageNumber"]
        // State remembered here belongs to this page's composition and starts empty again if the
        // page leaves composition.
        var containerSize by remember { mutableStateOf(IntSize.Zero) }
        var previewImageUrl by remember { mutableStateOf("") }
        var pdfUrl by remember { mutableStateOf("") }

        // Resolves the preview image URL and the PDF URL for this page. pageDetail is not a key,
        // so only a change of page number or mode reruns this effect.
        LaunchedEffect(pageNumber, isLocalMode) {
           val (first, second) = articleViewModel.getPageUrls(pageDetail, pageNumber)
           previewImageUrl = first
           pdfUrl = second
        }

        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The viewer appears as soon as either URL is non-empty.
            if (previewImageUrl.isNotEmpty() || pdfUrl.isNotEmpty()) {
                // onSizeChanged records the viewer's size for the hotspot overlay, so hotspots
                // appear only after the viewer has been laid out.
                PdfPageViewer(previewImageUrl, pdfUrl, modifier = Modifier.fillMaxSize().onSizeChanged { containerSize = it }, contentDescription = "Page $pageNumber")
            } else {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }

            if (pageDetail != null && containerSize != IntSize.Zero) {
                // Only the first article's image dimensions are read, and every hotspot on the
                // page is scaled against them. A missing size, or a width or height that is not
                // positive, skips the overlay.
                val imageInfo = pageDetail.articles.firstOrNull()?.imageInfo
                if (imageInfo != null && imageInfo.originalWidth > 0 && imageInfo.originalHeight > 0) {
                    // 按图片在容器中实际显示的区域换算热点坐标
                    val containerAspectRatio = containerSize.width.toFloat() / containerSize.height.toFloat()
                    val originalAspectRatio = imageInfo.originalWidth.toFloat() / imageInfo.originalHeight.toFloat()

                    val displayedWidth: Float
                    val displayedHeight: Float
                    val offsetX: Float
                    val offsetY: Float

                    // The image is fitted inside the container with its aspect ratio kept. A
                    // relatively wider container bounds the image by height and centres it
                    // horizontally; otherwise the width bounds it and it is centred vertically.
                    // Example: a 1080x1920 container (ratio 0.5625) with a 1000x1500 image (ratio
                    // 0.667) takes the else branch, giving a displayed size of 1080x1620 with
                    // offsetY = (1920 - 1620) / 2 = 150.
                    if (containerAspectRatio > originalAspectRatio) {
                        displayedHeight = containerSize.height.toFloat()
                        displayedWidth = displayedHeight * originalAspectRatio
                        offsetX = (containerSize.width.toFloat() - displayedWidth) / 2f
                        offsetY = 0f
                    } else {
                        displayedWidth = containerSize.width.toFloat()
                        displayedHeight = displayedWidth / originalAspectRatio
                        offsetX = 0f
                        offsetY = (containerSize.height.toFloat() - displayedHeight) / 2f
                    }

                    // Both scales come out equal because the ratio is kept; in the example each is
                    // 1080 / 1000 = 1.08.
                    val scaleX = displayedWidth / imageInfo.originalWidth
                    val scaleY = displayedHeight / imageInfo.originalHeight

                    // Each article's boxes become separate translucent red overlays, and a tap on
                    // any of them passes that article to onArticleClick.
                    pageDetail.articles.forEach { article ->
                        article.hotspotBoxes?.forEach { hotspot ->
                            val (x1, y1, x2, y2) = hotspot.box

                            // Boxes are x1, y1, x2, y2 in original image pixels. In the example,
                            // box (100, 200, 300, 400) maps to x 108, y 150 + 216 = 366, and a
                            // size of 216 by 216.
                            val displayX = offsetX + x1 * scaleX
                            val displayY = offsetY + y1 * scaleY
                            val displayWidth = (x2 - x1) * scaleX
                            val displayHeight = (y2 - y1) * scaleY

                            // The layout modifier measures the overlay at exactly the rounded
                            // display size. It then places it at the rounded offset from the
                            // top-start corner where the parent Box aligns it. placeRelative
                            // mirrors the x offset in right-to-left layouts.
                            Box(
                                modifier = Modifier
                                    .layout { measurable, constraints ->
                                        val placeable = measurable.measure(
                                            constraints.copy(
                                                minWidth = displayWidth.roundToInt(),
                                                maxWidth = displayWidth.roundToInt(),
                                                minHeight = displayHeight.roundToInt(),
                                                maxHeight = displayHeight.roundToInt()
                                            )
                                        )
                                        layout(placeable.width, placeable.height) {
                                            placeable.placeRelative(displayX.roundToInt(), displayY.roundToInt())
                                        }
                                    }
                                    .background(Color.Red.copy(alpha = 0.4f))
                                    .clickable { onArticleClick(article) }
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ListViewMode(
    issue: PeriodicalIssue,
    readArticleIds: Set<String>,
    onArticleClick: (PeriodicalArticle) -> Unit
) {
    // 缓存按页码排序、去掉无标题文章后的列表
    val allArticles = remember(issue) {
        // Sorting by pageNumber fixes the list order apart from the map's iteration order. Each
        // article is paired with its page number, and articles with null or blank titles are
        // dropped. The result is recomputed only when the issue changes.
        issue.pages.values
            .sortedBy { it.pageNumber }
            .flatMap { page -> page.articles.map { it to page.pageNumber } }
            .filter { !it.first.title.isNullOrBlank() }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFEF9E7)),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Rows are addressed by index into the remembered list, and each row checks its own ID
        // against readArticleIds.
        items(allArticles.size) { idx ->
            val (article, pNum) = allArticles[idx]
            CandyArticleRow(
                article = article,
                pageNumber = pNum,
                isRead = readArticleIds.contains(article.id),
                onClick = { onArticleClick(article) }
            )
        }
    }
}

@Composable
private fun CandyArticleRow(article: PeriodicalArticle, pageNumber: Int, isRead: Boolean, onClick: () -> Unit) {
    // clip = false lets the shadow draw outside the rounded shape; the whole card is the click
    // target.
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth().shadow(4.dp, RoundedCornerShape(16.dp), clip = false), shape = RoundedCornerShape(16.dp), color = Color.White) {
        Row(modifier = Modifier.padding(20.dp).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // Titles longer than two lines end in an ellipsis, and a null title shows a
                // fallback label.
                Text(text = article.title ?: "无标题", style = MaterialTheme.typography.titleMedium.copy(color = Color(0xFF52616B), fontWeight = FontWeight.Bold), overflow = TextOverflow.Ellipsis, maxLines = 2)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Icon(imageVector = Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color(0xFF52616B).copy(alpha = 0.6f))
                    Text(text = "Page $pageNumber", style = MaterialTheme.typography.bodySmall.copy(color = Color(0xFF52616B).copy(alpha = 0.6f), fontWeight = FontWeight.Medium))
                    // The spacer and check mark appear only for articles whose ID is in the read
                    // set.
                    if (isRead) {
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(imageVector = Icons.Default.CheckCircle, contentDescription = "已读", modifier = Modifier.size(14.dp), tint = Color(0xFF4CAF50))
                    }
                }
            }
            Icon(imageVector = Icons.Default.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.LightGray)
        }
    }
}

@Composable
private fun ArticleReadView(article: PeriodicalArticle?, onDismiss: () -> Unit, articleViewModel: ArticleViewModel? = null) {
    // Draws nothing when no article is selected.
    if (article == null) return
    val context = LocalContext.current
    val articleId = article.id
    // Without a view model, the favourite and read states stay false. With one, each flow is
    // collected starting from false until it emits.
    val isFavorite = articleViewModel?.getFavoriteStatus(articleId)?.collectAsState(initial = false)?.value ?: false

    // Logs once per opened article ID, including its length.
    LaunchedEffect(articleId) {
        Log.d("调试-状态排查", "[UI] 打开文章阅读页，Article ID: '$articleId' (Length: ${articleId.length})")
    }

    val isRead = articleViewModel?.getReadStatus(articleId)?.collectAsState(initial = false)?.value ?: false

    // Logs each time the collected read state changes.
    LaunchedEffect(isRead) {
        Log.d("调试-状态排查", "[UI] 按钮状态变更为: $isRead (Article ID: $articleId)")
    }

    // The clickable wraps the whole list, so a tap anywhere in the reading content calls
    // onDismiss.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onDismiss)
            .padding(16.dp)
    ) {
        // Items run in this order: the header, one item per paragraph, one per image, then the
        // read button. A null content or imageUrls list simply leaves that section out.
        // ParagraphItemContent and ImageItemContent are invoked with the item scope and the index.
        item { ArticleHeaderItem(articleViewModel, article, isFavorite) }
        article.content?.let { paras -> items(paras.size) { ParagraphItemContent(paras).invoke(this, it) } }
        article.imageUrls?.let { imgs -> items(imgs.size) { ImageItemContent(imgs).invoke(this, it) } }
        item { ArticleReadButtonItem(isRead, article, articleId, articleViewModel, context) }
    }
}

@Composable
private fun ContinuousViewMode(
    issue: PeriodicalIssue,
    articleViewModel: ArticleViewModel,
    isLocalMode: Boolean,
    onArticleClick: (PeriodicalArticle) -> Unit
) {
    // One lazy item per page, using the same 1-based numbering as the pager, so pages are composed
    // as they scroll near the viewport.
    val totalPages = issue.issueInfo.totalPagesCount
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(totalPages) { index ->
            ContinuousPageItem(issue, index + 1, isLocalMode, articleViewModel, onArticleClick)
        }
    }
}
