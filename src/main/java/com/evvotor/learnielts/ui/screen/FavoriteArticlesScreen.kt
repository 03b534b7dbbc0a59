/*
 * Shows the user's favorited articles, grouped into publications and issues in a two-level
 * collapsible list. The screen collects the view model's favorites flow and asks the view model to
 * refresh once on entry and again from the toolbar button. Each new list runs through
 * transformFavoriteData. It splits the articles by whether their id holds an eight-digit token
 * starting with "20". Those articles are grouped by the id text before that token, then by name
 * plus token; all others go into one "其他收藏" group placed first. FavPublicationGroupItem keeps each
 * group's expanded flag and a per-issue flag keyed by issue id. FavArticleItem draws each card and
 * passes clicks back to the caller.
 */
package com.evvotor.learnielts.ui.screen

import androidx.compose.animation.AnimatedVisibility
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.viewmodel.ArticleViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 本地推断 ID 是否属于期刊模式
 */
private fun isPeriodicalId(id: String): Boolean {
    // Splits on "_" and returns true if any segment is exactly eight characters, starts with "20"
    // and parses as an Int. For example, "cambridge_20240315_01" matches on "20240315", while
    // "cambridge_2024_01" does not.
    return id.split("_").any { it.length == 8 && it.startsWith("20") && it.toIntOrNull() != null }
}

/**
 * 根据 ID 规则解析期刊名和日期
 */
private fun parsePeriodicalId(id: String): Pair<String, String> {
    val parts = id.split("_")
    // Uses the same test as isPeriodicalId, so for ids that passed the partition the index is
    // never -1. Only the first matching segment counts.
    val dateIndex = parts.indexOfFirst { it.length == 8 && it.startsWith("20") && it.toIntOrNull() != null }
    return if (dateIndex != -1) {
        // The name is every segment before the date token, joined again with "_". Segments after
        // the token are dropped, so "the_economist_20240315_3" gives ("the_economist",
        // "20240315").
        parts.subList(0, dateIndex).joinToString("_") to parts[dateIndex]
    } else "未知期刊" to ""
}

/**
 * 将文章按期刊模式（名称、期号）整理成结构化数据
 */
private fun transformFavoriteData(articles: List<ArticleDetailEntity>): List<FavGroupedPublication> {
    // partition keeps the input order inside each part. Later steps sort both parts anyway.
    val (periodical, others) = 
        articles.partition { isPeriodicalId(it.id) }
    
    val result = mutableListOf<FavGroupedPublication>()
    
    // 处理期刊文章 (名称 -> 期号 -> 文章)
    val periodicalGrouped = periodical.groupBy { parsePeriodicalId(it.id).first }
        .mapValues { (_, pArticles) ->
            pArticles.groupBy { parsePeriodicalId(it.id).let { p -> "${p.first}_${p.second}" } }
        }
        
    // toSortedMap orders publications by name in natural String order. Issue keys within one
    // publication share the same prefix and a fixed-width numeric token, so a descending string
    // sort puts the largest token first. Articles are sorted by favoritedAt, newest first, and
    // null timestamps sort last.
    for ((pName, issues) in periodicalGrouped.toSortedMap()) {
        val issueList = issues.map { (id, list) ->
            FavGroupedIssue(id, list.sortedByDescending { it.favoritedAt })
        }.sortedByDescending { it.id }
        result.add(FavGroupedPublication(pName, issueList))
    }
    
    // 处理普通文章作为一个“期刊”显示
    if (others.isNotEmpty()) {
        val looseIssueList = others.sortedByDescending { it.favoritedAt }
        // Index 0 puts the loose group above every publication. Its single issue name "收藏列表" is
        // never drawn, because FavPublicationGroupItem lists this group's articles directly
        // without an issue header.
        result.add(0, FavGroupedPublication("其他收藏", listOf(FavGroupedIssue("收藏列表", looseIssueList))))
    }
    
    // An empty input gives an empty list, since both branches add nothing.
    return result
}

/**
 * 收藏文章列表页面
 * 支持按期刊和期号进行分级显示
 */
@Composable
fun FavoriteArticlesScreen(
    articleViewModel: ArticleViewModel,
    onBack: () -> Unit,
    onArticleClick: (ArticleDetailEntity) -> Unit
) {
    // Until the flow first emits, the initial empty list makes the screen show the empty-state
    // view.
    val favoriteArticles by articleViewModel.favoriteArticles.collectAsState(initial = emptyList())

    // 每次进入页面自动刷新收藏数据，立即反映当前收藏状态
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the screen enters composition,
        // not on every recomposition.
        articleViewModel.refreshFavorites()
    }

    // 预处理数据
    val structuredData = remember(favoriteArticles) {
        // The grouping is recomputed only when the collected list changes, not on recompositions
        // caused by expand toggles.
        transformFavoriteData(favoriteArticles)
    }

    Scaffold(
        containerColor = SavanaBackground,
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text("我的收藏") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    IconButton(onClick = { articleViewModel.refreshFavorites() }) {
                        Icon(Icons.Default.Refresh, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = SavanaBackground
                )
            )
        }
    ) { padding ->
        if (favoriteArticles.isEmpty()) {
            // This branch does not apply the Scaffold padding, so the placeholder is centered in
            // the whole content area.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.FavoriteBorder,
                        contentDescription = null,
                        modifier = Modifier.size(64.dp),
                        tint = Color.Gray.copy(alpha = 0.3f)
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("暂无收藏文章", color = Color.Gray)
                    Text("", color = Color.LightGray, style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are keyed by publication name, so each group's expanded state follows its
                // name, not its position. Groups also reset to expanded once they scroll out of
                // composition and back in.
                items(structuredData, key = { it.name }) { publication ->
                    FavPublicationGroupItem(publication, onArticleClick)
                }
                
                // The footer counts every favorited article across all groups, including the loose
                // ones.
                item {
                    Text(
                        text = "共 ${favoriteArticles.size} 篇收藏",
                        modifier = Modifier.padding(vertical = 16.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }
}

@Composable
internal fun FavPublicationGroupItem(
    publication: FavGroupedPublication,
    onArticleClick: (ArticleDetailEntity) -> Unit
) {
    // Each group starts expanded. The flag lives only as long as this item stays in composition.
    var isExpanded by remember { mutableStateOf(true) }

    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { isExpanded = !isExpanded }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The group chevron animates between 0 and 90 degrees. The issue chevron below
            // switches straight between the two angles.
            val rotationAngle by animateFloatAsState(if (isExpanded) 90f else 0f)
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier
                    .rotate(rotationAngle)
                    .size(20.dp),
                tint = Color.Gray
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = publication.name,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF52616B)
            )
        }

        AnimatedVisibility(visible = isExpanded) {
            Column(modifier = Modifier.padding(start = 12.dp)) {
                publication.issues.forEach { issue ->
                    if (publication.name == "其他收藏") {
                        issue.articles.forEach { article ->
                            FavArticleItem(article, onArticleClick)
                        }
                    } else {
                        // remember is wrapped in key(issue.id), so each issue's state is tied to its
                        // id. Issues start collapsed.
                        var isIssueExpanded by key(issue.id) { remember { mutableStateOf(false) } }
                        Column {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { isIssueExpanded = !isIssueExpanded }
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Icon(
                                    imageVector = Icons.Default.ChevronRight,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .rotate(if (isIssueExpanded) 90f else 0f)
                                        .size(16.dp),
                                    tint = Color.Gray
                                )
                                // The header shows the full grouping key, name plus date token,
                                // such as "cambridge_20240315", not just the date.
                                Text(
                                    text = issue.id,
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = Color(0xFF52616B)
                                )
                            }
                            // An issue's articles are composed only while the issue is expanded.
                            // Collapsed issues show only their header row.
                            AnimatedVisibility(visible = isIssueExpanded) {
                                Column {
                                    issue.articles.forEach { article ->
                                        FavArticleItem(article, onArticleClick)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The divider is drawn after every group, whether it is expanded or collapsed.
        Divider(color = Color.Black.copy(alpha = 0.05f))
    }
}

@Composable
internal fun FavArticleItem(
    article: ArticleDetailEntity,
    onClick: (ArticleDetailEntity) -> Unit
) {
    // The whole card is the click target and hands the full entity back to the caller's
    // onArticleClick.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable { onClick(article) },
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(
                text = article.title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "收藏于 ${article.favoritedAt?.let { SimpleDateFormat("MM-dd", Locale.getDefault()).format(Date(it)) } ?: ""}",
                style = MaterialTheme.typography.labelSmall,
                color = Color.Gray
            )
        }
    }
}
