/*
 * Shows the user's reading history as collapsible folders: it collects the view model's
 * read-history flow, asks for a refresh once on entry and again from the top-bar button, and
 * regroups the list whenever it changes. transformHistoryData splits articles by whether any
 * underscore-separated part of the id is an eight-digit number starting with "20". Matching
 * articles go into publication folders that hold issues, and the rest go into one deduplicated
 * reading list placed first. PublicationGroupItem, IssueGroupItem and FootprintArticleItem render
 * the three levels, each keeping its own expanded flag in remembered state. calculateWordCount
 * feeds both the deduplication key and the word count on each card.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 阅读足迹主屏幕
 * 负责顶层的刷新逻辑、状态监控和脚手架布局。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReadingFootprintScreen(
    articleViewModel: ArticleViewModel,
    onBack: () -> Unit,
    onArticleClick: (ArticleDetailEntity) -> Unit
) {
    // Until the flow emits, the list is empty, so the first frame can show EmptyHistoryView even
    // when history exists.
    val readArticles by articleViewModel.readHistory.collectAsState(initial = emptyList())

    // 数据刷新与变更跟踪
    LaunchedEffect(Unit) { articleViewModel.refreshReadingHistory() }

    // Keyed on the list itself, so this block reruns each time an unequal list arrives; it only
    // writes debug logs and changes no state.
    LaunchedEffect(readArticles) {
        Log.d("调试-足迹UI", "界面收到 readArticles 更新，数量: ${readArticles.size}")
        if (readArticles.isNotEmpty()) {
            val sample = readArticles.first()
            Log.d("调试-足迹UI", ">> 抽查第一篇 ID: ${sample.id}")
            Log.d("调试-足迹UI", ">> 标题: ${sample.title}")
            Log.d("调试-足迹UI", ">> Content 列表长度: ${sample.content.size}")
            if (sample.content.isNotEmpty()) {
                val firstSent = sample.content[0]
                Log.d("调试-足迹UI", ">> 第一句 Sentence 对象: $firstSent")
                Log.d("调试-足迹UI", ">> 第一句 sentence 字段内容: '${firstSent.sentence}'")
            } else {
                Log.d("调试-足迹UI", ">> 警告：Content 列表为空！")
            }
        }
    }

    // 核心数据转换：分层分组逻辑
    val groupedHistory = remember(readArticles) {
        // If grouping throws, the folders become empty while readArticles is not, so the screen
        // shows the list with only the count footer instead of the empty view.
        try {
            transformHistoryData(readArticles)
        } catch (e: Exception) {
            Log.e("调试-足迹UI", "❌ transformHistoryData 发生崩溃", e)
            emptyList()
        }
    }

    // 页面脚手架布局
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("阅读足迹") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { articleViewModel.refreshReadingHistory() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = savanaBackground)
            )
        },
        containerColor = savanaBackground
    ) { padding ->
        if (readArticles.isEmpty()) {
            // Which view to show depends on the raw list, not on the grouped result.
            EmptyHistoryView()
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each folder is keyed by name, so its expanded state stays with the folder if the
                // grouping changes.
                items(groupedHistory, key = { it.name }) { publication ->
                    PublicationGroupItem(publication, onArticleClick)
                }
                // The footer counts raw records, so duplicates dropped from the reading list still
                // count: two reads of the same loose article show one card but "2 篇".
                item {
                    Text(
                        "${readArticles.size} 篇",
                        modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

private fun isPeriodicalId(id: String): Boolean {
    // Example: "economist_20230701_3" matches through "20230701". Only length, prefix and integer
    // parsing are checked, so "20231399" also passes as a date.
    return id.split("_").any { it.length == 8 && it.startsWith("20") && it.toIntOrNull() != null }
}

private fun parsePeriodicalId(id: String): Pair<String, String> {
    val parts = id.split("_")
    // The first part matching the date rule splits the id. Everything before it, rejoined with
    // underscores, is the publication name, and the part itself is the date:
    // "the_economist_20230701_3" gives ("the_economist", "20230701"), and parts after the date are
    // ignored.
    val dateIndex = parts.indexOfFirst { it.length == 8 && it.startsWith("20") && it.toIntOrNull() != null }
    if (dateIndex != -1) {
        return Pair(parts.subList(0, dateIndex).joinToString("_"), parts[dateIndex])
    }
    return Pair("未知期刊", "")
}

private fun transformHistoryData(articles: List<ArticleDetailEntity>): List<GroupedPublication> {
    // The same test with opposite results, so each article lands in exactly one of the two lists.
    val periodicals = articles.filter { isPeriodicalId(it.id) }
    val individuals = articles.filter { !isPeriodicalId(it.id) }
    val publicationList = mutableListOf<GroupedPublication>()

    // 1. 处理期刊数据 (Economist -> 20230701 -> Articles)
    val periodicalFolders = periodicals.groupBy { parsePeriodicalId(it.id).first }.map { (name, dateGroup) ->
        val issues = dateGroup.groupBy {
            // The issue key is name plus date, so articles from one publication and date share an
            // issue whatever their trailing id parts. Issues then sort descending on this string;
            // because the name prefix is equal within a folder, "x_20230708" comes before
            // "x_20230701". Articles inside an issue sort newest read first, with a null readAt
            // last.
            val (n, d) = parsePeriodicalId(it.id)
            "${n}_${d}"
        }.map { (issueId, issueArticles) ->
            GroupedIssue(issueId, issueArticles.sortedByDescending { it.readAt })
        }.sortedByDescending { it.id }

        // Folders are then sorted alphabetically by publication name.
        GroupedPublication(name, issues)
    }.sortedBy { it.name }
    publicationList.addAll(periodicalFolders)

    // 2. 处理零散文章：同标题同字数的只保留最近一次阅读
    if (individuals.isNotEmpty()) {
        // The key joins title and word count, e.g. "Climate_812". For each key the record with the
        // largest readAt wins, a null readAt counting as 0. The survivors sort newest first, and
        // Kotlin's descending sort places a null readAt last.
        val uniqueIndividuals = individuals.groupBy { "${it.title}_${calculateWordCount(it)}" }
            .mapNotNull { (_, list) -> list.maxByOrNull { it.readAt ?: 0L } }
            .sortedByDescending { it.readAt }

        val group = GroupedPublication("阅读列表", listOf(GroupedIssue("阅读列表", uniqueIndividuals)))
        // Inserted at index 0 so the reading list comes before the alphabetically sorted
        // periodical folders.
        publicationList.add(0, group)
    }

    return publicationList
}

private fun calculateWordCount(article: ArticleDetailEntity): Int {
    // An article with no sentences counts 0 without entering the try block.
    if (article.content.isEmpty()) return 0
    return try {
        // 按连续空白切分统计单词数
        article.content.sumOf { sentence ->
            val text = sentence.sentence
            // A null sentence field adds 0 and is logged with the article id, so one bad sentence
            // does not zero the whole article.
            if (text == null) {
                Log.e("调试-足迹UI", "❌ 发现 NULL 句子！文章ID: ${article.id}. 请检查 JSON 字段名是否匹配。")
                0
            } else {
                // After trim, a blank sentence still splits to a single empty token, which is not
                // counted, so a blank sentence adds 0. "a  b" counts as 2.
                text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
            }
        }
    } catch (e: Exception) {
        // Any other failure makes the whole article count 0, and that 0 then also goes into the
        // deduplication key.
        Log.e("调试-足迹UI", "❌ 计算字数时发生未知错误: ${article.title}", e)
        0
    }
}

@Composable
fun PublicationGroupItem(publication: GroupedPublication, onArticleClick: (ArticleDetailEntity) -> Unit) {
    // Only the reading list starts expanded; periodical folders start collapsed. The state is
    // keyed by folder name, not by list position.
    var expanded by remember { mutableStateOf(publication.name == "阅读列表") }
    Column {
        Row(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(horizontal = 4.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The chevron turns from 0 to 90 degrees when the folder opens, animated rather than
            // jumping.
            val rotation by animateFloatAsState(if (expanded) 90f else 0f, label = "arrow")
            Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(20.dp).rotate(rotation), tint = Color.Gray)
            Spacer(Modifier.width(8.dp))
            Text(publication.name, style = MaterialTheme.typography.titleMedium.copy(color = Color(0xFF52616B), fontWeight = FontWeight.Bold))
            Spacer(Modifier.weight(1f))
            // 只有一期时不显示期数
            Text(if (publication.issues.size == 1) "" else "${publication.issues.size} 期", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
        }
        AnimatedVisibility(visible = expanded, enter = expandVertically() + fadeIn(), exit = shrinkVertically() + fadeOut()) {
            Column(modifier = Modifier.padding(start = 12.dp)) {
                publication.issues.forEach { issue ->
                    // 如果是“阅读列表”，直接平铺所有文章，不套 IssueGroup
                    if (publication.name == "阅读列表") {
                        // The reading list is always built with exactly one issue, so its articles
                        // appear directly under the folder header.
                        issue.articles.forEach { article ->
                            FootprintArticleItem(article, onArticleClick)
                        }
                    } else {
                        // Periodical issues get a second collapsible level.
                        IssueGroupItem(issue, onArticleClick)
                    }
                }
            }
        }
        // A faint divider separates each folder, whether it is open or closed.
        Divider(color = Color.Black.copy(alpha = 0.05f))
    }
}

@Composable
fun IssueGroupItem(issue: GroupedIssue, onArticleClick: (ArticleDetailEntity) -> Unit) {
    // Each issue starts collapsed when it enters composition; the flag is remembered by its
    // position in the parent's forEach, not keyed by issue id.
    var expanded by remember { mutableStateOf(false) }
    Column {
        Row(modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            val rotation by animateFloatAsState(if (expanded) 90f else 0f, label = "arrow")
            Icon(Icons.Default.ChevronRight, null, modifier = Modifier.size(16.dp).rotate(rotation), tint = Color.Gray)
            Spacer(Modifier.width(8.dp))
            Text(issue.id, style = MaterialTheme.typography.bodyMedium.copy(color = Color(0xFF52616B), fontWeight = FontWeight.Medium))
            Spacer(Modifier.weight(1f))
            // Shows how many articles the issue holds, after the per-issue sort but with no
            // deduplication.
            Text("${issue.articles.size} 篇", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        }
        AnimatedVisibility(visible = expanded, enter = expandVertically(), exit = shrinkVertically()) {
            Column(modifier = Modifier.padding(start = 12.dp, bottom = 8.dp)) {
                issue.articles.forEach { article ->
                    FootprintArticleItem(article, onArticleClick)
                }
            }
        }
    }
}

@Composable
fun FootprintArticleItem(article: ArticleDetailEntity, onClick: (ArticleDetailEntity) -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onClick(article) },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        // Only an empty title falls back; a title made of spaces is shown as it is.
        val safeTitle = article.title.takeIf { it.isNotEmpty() } ?: "未知文章"
        Column(modifier = Modifier.padding(12.dp)) {
            Text(safeTitle, color = Color(0xFF52616B), maxLines = 2, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(painter = painterResource(id = android.R.drawable.ic_menu_sort_by_size), contentDescription = null, modifier = Modifier.size(12.dp), tint = Color.Gray)
                Spacer(Modifier.width(4.dp))
                // Recomputed on every composition of the card, using the same function that built
                // the deduplication key.
                Text("${calculateWordCount(article)} 词", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                Text(" • ", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                // Null or non-positive timestamps show "未知时间". Otherwise readAt is read as epoch
                // milliseconds through Date and shown as month-day only, without the year.
                val dateText = if (article.readAt != null && article.readAt > 0) {
                    SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(article.readAt))
                } else {
                    "未知时间"
                }
                Text(dateText, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

@Composable
fun EmptyHistoryView() {
    // Fills the whole available area and centres the icon and the two lines of text.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.HistoryEdu, null, modifier = Modifier.size(64.dp), tint = Color.Gray.copy(alpha = 0.3f))
            Spacer(Modifier.height(16.dp))
            Text("暂无阅读记录", color = Color.Gray)
            Text("读完的文章会自动出现在这里", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
        }
    }
}
