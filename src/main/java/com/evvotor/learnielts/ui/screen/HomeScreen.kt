/*
 * Builds the Compose home screen of the vocabulary app from StateFlows on AuthViewModel and
 * ArticleViewModel: a search bar, a top news card, an evening card, a pause warning, plan cards
 * and a pager of recent updates. Three LaunchedEffects form a chain. A token or prefix change
 * loads plans and article lists, and a new plan list requests each plan's session and progress.
 * When sessions arrive, plans with no new words may get words generated locally, followed by a
 * session refetch. Plan cards go through DisplayPlanCard, which turns counts into progress and
 * remaining days, and RecentlyUpdatedSection with UpdateItemRow shows news, daily and magazine
 * items.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import android.widget.Toast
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.ui.component.DailyTopNewsCard
import com.evvotor.learnielts.ui.component.DailyWordSummaryCard
import com.evvotor.learnielts.ui.component.DictionarySearchBar
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds only two pieces of local state, the expand toggle and the backlog map. All data comes from
 * view-model flows, and every navigation is delegated to the lambdas passed in, so the caller
 * decides where each tap leads.
 */
@Composable
fun HomeScreen(
    context: Context,
    viewModel: DictionaryViewModel,
    articleViewModel: ArticleViewModel,
    authViewModel: AuthViewModel,
    onStartLearnNew: (PlanInfo) -> Unit,
    onStartReview: (PlanInfo) -> Unit,
    onEnterLearningPlan: () -> Unit,
    onEnterReadingScreen: () -> Unit,
    onArticleClick: (ArticleSnippet) -> Unit,
    onMagazineClick: (MagazineIssue) -> Unit,
    onEnterNotification: () -> Unit,
    onEnterRecitationScreen: () -> Unit,
    onEnterReviewProgress: (PlanInfo) -> Unit,
    onEnterStarMapForPlan: (PlanInfo) -> Unit,
    onEnterSpeechDebug: () -> Unit,
    onEnterAnimationTest: () -> Unit,
    onOpenDrawer: () -> Unit
) {
    // Each collectAsState subscribes for as long as HomeScreen is composed. A new emission
    // recomposes the screen, and for plans and dailySessions it also restarts the effects keyed on
    // them.
    val plans by authViewModel.plans.collectAsState()
    // Read below as a map from plan serverId to that plan's daily session, both by key lookup and
    // through values.
    val dailySessions by authViewModel.dailySessions.collectAsState()
    val serverToken by authViewModel.token.collectAsState()
    val prefix by authViewModel.contentPrefix.collectAsState()
    // Collapsed by default, so with two or more plans only the first card is shown until the
    // toggle button is tapped.
    var isExpanded by remember { mutableStateOf(false) }
    val topNewsArticle by articleViewModel.topNewsArticle.collectAsState()
    val newsArticles by articleViewModel.newsArticles.collectAsState()
    val dailyArticles by articleViewModel.dailyArticles.collectAsState()
    val magazineIssues by articleViewModel.magazineIssues.collectAsState()
    val lapsedWordCounts by authViewModel.lapsedWords.collectAsState()
    // Its newWords and reviewWords feed the system lapsed-word card further down; while it is null
    // that card is not drawn.
    val lapsedWordsSession by authViewModel.lapsedWordsSession.collectAsState()
    // Gates the speech debug button at the bottom of the column.
    val isDeveloper by authViewModel.isDeveloper.collectAsState()

    // Remembered for this composition only, so the marks survive recomposition but reset when
    // HomeScreen leaves composition. No date is checked here.
    val handledBacklogToday = remember { mutableStateMapOf<Int, Boolean>() }

    // Keyed on both token and prefix, so logging in or switching the content prefix cancels a
    // running pass and requests everything again. With a null token nothing is requested.
    LaunchedEffect(serverToken, prefix) {
        Log.d("调试-群组", "资源数据开始刷新，当前 prefix: '$prefix'")
        if (serverToken != null) {
            authViewModel.loadPlans()
            articleViewModel.fetchLatestArticle()
            articleViewModel.fetchTopNewsArticle()
            authViewModel.fetchLapsedWords()
            authViewModel.fetchLapsedWordsSession()
            articleViewModel.fetchNewsArticles()
            articleViewModel.fetchDailyArticles()
            articleViewModel.fetchMagazineIssues()
        }
    }

    // Runs whenever the plan list emits. Each plan with a serverId gets its daily session and
    // progress requested, and plans without one are skipped because both requests need the id. The
    // sessions that come back update dailySessions, which starts the next effect.
    LaunchedEffect(plans) {
        if (plans.isNotEmpty()) {
            plans.forEach { plan ->
                plan.serverId?.let { planId ->
                    authViewModel.fetchDailySessionForPlan(planId)
                    authViewModel.fetchPlanProgress(planId)
                }
            }
        }
    }

    // Keyed on plans and dailySessions, so every session update restarts it and cancels an
    // unfinished pass. The refetch at the end produces new sessions that rerun it, and a plan
    // whose refreshed session now holds new words no longer qualifies for generation.
    LaunchedEffect(plans, dailySessions) {
        if (plans.isNotEmpty() && dailySessions.isNotEmpty()) {
            // This flag is set after each generation on Dispatchers.IO has finished, so the check
            // below sees every upload made in this pass.
            var hasUploaded = false // <-- 标记只在有新上传时为 true

            plans.forEach { plan ->
                val session = plan.serverId?.let { dailySessions[it] }

                // The mark is never cleared here, so once a plan has had a backlog session it
                // stays excluded from local generation for the life of this composition, even if a
                // later session is not a backlog one.
                if (session?.isBacklogSession() == true) {
                    plan.serverId?.let { handledBacklogToday[it] = true }
                }

                // 今日无新词、未暂停且未处理积压时，在本地生成新词
                if (session != null && session.newWords.isEmpty() && !session.isNewWordPaused()) {
                    // return@forEach skips only this plan, like continue; the remaining plans are
                    // still checked.
                    if (handledBacklogToday[plan.serverId] == true) return@forEach

                    Log.d("调试-新词生成", "计划 '${plan.planName}' 今日无新词任务、未暂停且未处理积压，开始本地生成...")
                    
                    // Runs generation off the main thread while this effect suspends, so plans are
                    // generated one after another and each Boolean result is known before the next
                    // plan is examined.
                    val success = withContext(Dispatchers.IO) {
                        generateNewWordsLocally(context, plan, authViewModel)
                    }
                    if (success) hasUploaded = true
                }
            }

            // 没有上传行为则不刷新；有上传时稍作等待再刷新
            if (!hasUploaded) return@LaunchedEffect
            // If plans or dailySessions change during this 1.5 s wait, the effect is cancelled and
            // the refetch below never runs for this pass.
            kotlinx.coroutines.delay(1500)

            // 统一刷新所有计划的最新 Session
            Log.d("调试-新词生成", "新词已上传，正在刷新所有计划的 session...")
            // Refetches every plan that has a serverId, not only those that generated words.
            plans.forEach {
                it.serverId?.let { id -> authViewModel.fetchDailySessionForPlan(id) }
            }
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = savanaBackground
    ) {
        // The whole screen, pager included, scrolls as one vertical Column.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 80.dp)
        ) {
            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                DictionarySearchBar(
                    viewModel = viewModel,
                    authViewModel = authViewModel,
                    onNavigateToNotifications = onEnterNotification,
                    onOpenDrawer = onOpenDrawer
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The spacer sits inside the let, so no gap is left when there is no top article.
                topNewsArticle?.let { top ->
                    DailyTopNewsCard(
                        article = top,
                        onImageClick = { onArticleClick(top) },
                        articleViewModel = articleViewModel,
                        autoPlay = true
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                }

                // One colour serves both the card background, at 10% alpha, and the card content.
                val nightTimeColor = Color(0xFF5856D6)
                // Read from the device clock during composition, so the card shows from 21:00 to
                // 23:59. It only appears when the screen happens to recompose after 21:00, not
                // exactly at that time.
                val isLateNight = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 21
                if (isLateNight) {
                    Card(
                        modifier = Modifier.fillMaxWidth().shadow(
                            elevation = 0.dp, shape = RoundedCornerShape(16.dp), clip = true
                        ),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = nightTimeColor.copy(alpha = 0.1f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                    ) {
                        NightCardContent(nightTimeColor)
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // 显示全局提醒
                val isAnyNewPaused = dailySessions.values.any { it.isNewWordPaused() }
                // A single banner is shown if any plan's session has new words paused, rather than
                // one banner per plan.
                if (isAnyNewPaused) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                color = candyPink.copy(alpha = 0.1f),
                                shape = RoundedCornerShape(12.dp)
                            )
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Default.Warning,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = candyPink
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = "复习任务繁重，已暂停新词学习。",
                            color = candyPink,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // 【遗忘词组卡片】
                val lapsedNewCount = lapsedWordsSession?.newWords?.size ?: 0
                // Both counts fall back to 0 when the session or its lists are null.
                val lapsedReviewCount = lapsedWordsSession?.reviewWords?.size ?: 0
                // For example, 3 new and 5 review words give 8, which becomes the lapsed plan's
                // dailyCount.
                val totalLapsedCount = lapsedNewCount + lapsedReviewCount

                // The card appears when either list is non-empty. It uses a PlanInfo with serverId
                // -1 that is not in plans, so the effects above never fetch or generate for it.
                if (lapsedNewCount > 0 || lapsedReviewCount > 0) {
                    // 构造虚拟 PlanInfo
                    val lapsedPlan = PlanInfo(
                        serverId = -1,
                        planName = "遗忘单词激活",
                        category = "System",
                        selectedPlan = "Lapsed Words",
                        dailyCount = totalLapsedCount
                    )

                    // The trailing Unit gives the lambda the type () -> Unit. Without it the
                    // lambda would return the nullable result of ?.let and would not match
                    // DisplayPlanCard's parameter.
                    val onReviewClick = {
                        lapsedWordsSession?.reviewWords?.let { words ->
                            if (words.isNotEmpty()) {
                                authViewModel.startSession(lapsedPlan, words)
                                onStartReview(lapsedPlan)
                            }
                        }
                        Unit
                    }

                    // Works the same way as the review handler, so tapping while the new-word list
                    // is empty does nothing.
                    val onNewClick = {
                        lapsedWordsSession?.newWords?.let { words ->
                            if (words.isNotEmpty()) {
                                authViewModel.startSession(lapsedPlan, words)
                                onStartLearnNew(lapsedPlan)
                            }
                        }
                        Unit
                    }

                    // The lapsed card has no plan settings to open, so the gear shows a short
                    // toast instead of navigating.
                    val onGearClick = {
                        Toast.makeText(context, "系统计划，无需管理", Toast.LENGTH_SHORT).show()
                    }

                    val onProgressClick = {
                        onEnterReviewProgress(lapsedPlan)
                    }

                    val onStarMapClick = {
                        onEnterStarMapForPlan(lapsedPlan)
                    }

                    // Passing completedWordsCount as null makes DisplayPlanCard count 0 completed
                    // words for this card.
                    DisplayPlanCard(
                        context = context,
                        plan = lapsedPlan,
                        reviewCount = lapsedReviewCount,
                        newCount = lapsedNewCount,
                        onReviewClick = onReviewClick,
                        onNewClick = onNewClick,
                        onGearClick = onGearClick,
                        onProgressClick = onProgressClick,
                        onStarMapClick = onStarMapClick,
                        completedWordsCount = null
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }

                // With no plans, only a hint text is shown and the expand button is not drawn.
                if (plans.isEmpty()) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(150.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("左滑打开抽屉菜单，创建学习计划", color = savanaSecondaryText)
                    }
                } else {
                    // 未展开时只显示第一个计划
                    val planListToDisplay = if (!isExpanded && plans.size > 1) {
                        // For example, three plans when collapsed show one card; when expanded
                        // they show all three.
                        listOf(plans.first())
                    } else {
                        plans
                    }

                    planListToDisplay.forEach { plan ->
                        val session = plan.serverId?.let { dailySessions[it] }
                        val reviewWords = session?.reviewWords ?: emptyList()
                        val newWords = session?.newWords ?: emptyList()
                        // Collected once per displayed plan. The first element of the plan's
                        // progress pair is the completed count, and it is null when the plan has
                        // no serverId or no progress has arrived yet.
                        val progressState by authViewModel.planProgress.collectAsState()
                        val completedWordsCount = plan.serverId?.let { progressState[it]?.first }

                        val reviewCount = reviewWords.size
                        val newCount = newWords.size

                        // Each handler captures this composition's word lists. A session starts
                        // only when the tapped list is non-empty, and navigation follows the
                        // startSession call.
                        val onReviewClick = {
                            if (reviewWords.isNotEmpty()) {
                                authViewModel.startSession(plan, reviewWords)
                                onStartReview(plan)
                            }
                        }
                        val onNewClick = {
                            if (newWords.isNotEmpty()) {
                                authViewModel.startSession(plan, newWords)
                                onStartLearnNew(plan)
                            }
                        }
                        // The gear opens the learning plan screen without saying which plan was
                        // tapped.
                        val onGearClick = onEnterLearningPlan
                        val onProgressClick = { onEnterReviewProgress(plan) }
                        val onStarMapClick = {
                            onEnterStarMapForPlan(plan)
                        }

                        DisplayPlanCard(
                            context = context,
                            plan = plan,
                            reviewCount = reviewCount,
                            newCount = newCount,
                            onReviewClick = onReviewClick,
                            onNewClick = onNewClick,
                            onGearClick = onGearClick,
                            onProgressClick = onProgressClick,
                            onStarMapClick = onStarMapClick,
                            completedWordsCount = completedWordsCount
                        )
                        Spacer(modifier = Modifier.height(20.dp))
                    }

                    // The toggle only exists when there is something to hide, that is, when there
                    // are two or more plans.
                    if (plans.size > 1) {
                        TextButton(
                            onClick = { isExpanded = !isExpanded },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            ExpandToggleContent(
                                isExpanded = isExpanded,
                                plans = plans
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            // Draws nothing when the news, daily and magazine lists are all empty.
            RecentlyUpdatedSection(
                news = newsArticles,
                daily = dailyArticles,
                magazines = magazineIssues,
                onArticleClick = onArticleClick,
                onMagazineClick = onMagazineClick,
                articleViewModel = articleViewModel
            )

            // 开发者账号：听写调试入口
            if (isDeveloper) {
                // Only developer accounts see this entry point.
                TextButton(onClick = onEnterSpeechDebug, modifier = Modifier.fillMaxWidth()) {
                    Text("听写调试")
                }
            }
        }
    }

}

/**
 * 独立的、带调试日志的 PlanCard 调用块
 */
@Composable
private fun DisplayPlanCard(
    context: Context,
    plan: PlanInfo,
    reviewCount: Int,
    newCount: Int,
    onReviewClick: () -> Unit,
    onNewClick: () -> Unit,
    onGearClick: () -> Unit,
    onProgressClick: () -> Unit,
    onStarMapClick: () -> Unit,
    completedWordsCount: Int?,
) {
    // 独立计算总词数
    val totalCount by produceState(initialValue = 0, plan) {
        // produceState starts from 0 and restarts whenever plan changes. Until calculateProgress
        // returns, totalCount stays 0 and remainingDays shows 0. Only the second value of the
        // returned pair is used, as the total word count.
        value = com.evvotor.learnielts.utils.FileHelper.calculateProgress(
            context,
            plan.planName,
            plan.category,
            plan.selectedPlan
        ).second
    }

    // A missing progress value counts as zero completed words.
    val completed = completedWordsCount ?: 0
    // Computes a ceiling division of the remaining words by the daily quota: total 100, completed
    // 35 and dailyCount 20 give (65 + 19) / 20 = 4 days. The sum is clamped before dividing, so
    // completing more words than the total yields 0. A zero total or a zero quota also gives 0 and
    // avoids dividing by zero.
    val remainingDays = if (totalCount > 0 && plan.dailyCount > 0) {
        val remainingWords = totalCount - completed
        (remainingWords + (plan.dailyCount - 1)).coerceAtLeast(0) / plan.dailyCount
    } else {
        0
    }
    // Handed on as a completed-to-total pair, for example 35 to 100.
    val progress = completed to totalCount

    // Only the progress callback is wrapped, so that a tap is logged before the caller's handler
    // runs.
    DailyWordSummaryCard(
        planName = plan.planName,
        newCount = newCount,
        reviewCount = reviewCount,
        progress = progress,
        remainingDays = remainingDays,
        onReviewClick = onReviewClick,
        onNewClick = onNewClick,
        onGearClick = onGearClick,

        onProgressClick = {
            android.util.Log.d("调试-ReviewProgressDebug", "2. HomeScreen: 'onProgressClicked' callback received.")
            onProgressClick()
        },

        onStarMapClick = onStarMapClick
    )
}

/**
 * Returns early with no output when all three lists are empty. Otherwise it shows a header and a
 * three-page pager whose page index picks which list is drawn.
 */
@Composable
fun RecentlyUpdatedSection(
    news: List<ArticleSnippet>,
    daily: List<ArticleSnippet>,
    magazines: List<MagazineIssue>,
    onArticleClick: (ArticleSnippet) -> Unit,
    onMagazineClick: (MagazineIssue) -> Unit,
    articleViewModel: ArticleViewModel
) {
    val pages = listOf("新闻", "日报", "杂志")
    // Created before the early return, so the same pager state is remembered whether or not the
    // section is drawn. Its page count follows pages.size, which is 3.
    val pagerState = androidx.compose.foundation.pager.rememberPagerState { pages.size }
    val coroutineScope = rememberCoroutineScope()

    // The section appears as soon as any one of the lists has items.
    if (news.isEmpty() && daily.isEmpty() && magazines.isEmpty()) return

    Column(modifier = Modifier.padding(top = 24.dp)) {

        // --- 区域标题 ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("今日更新", style = MaterialTheme.typography.titleLarge)
            Text(
                "查看全部",
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.clickable { }
            )
        }

        // The pager has a fixed 240 dp height, and the 24 dp horizontal content padding lets
        // neighbouring pages show at the edges.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier
                .fillMaxWidth()
                .height(240.dp),
            contentPadding = PaddingValues(horizontal = 24.dp),
            pageSpacing = 16.dp
        ) { page ->
            // --- 列表内容 ---
            Column(modifier = Modifier.padding(top = 8.dp)) {
                when (page) {
                    // Index 0 is news, 1 is daily and 2 is magazines, matching the order of pages.
                    // News and daily items pass their source as the subtitle.
                    0 -> news.forEach { item ->
                        UpdateItemRow(
                            item.thumbnailUrl,
                            item.title,
                            item.source,
                            { onArticleClick(item) },
                            articleViewModel
                        )
                    }

                    // 日报 Tab 的内容
                    1 -> daily.forEach { item ->
                        UpdateItemRow(
                            item.thumbnailUrl,
                            item.title,
                            item.source,
                            { onArticleClick(item) },
                            articleViewModel
                        )
                    }

                    // Magazines have no subtitle, so null is passed and UpdateItemRow leaves that
                    // line out.
                    2 -> magazines.forEach { item ->
                        UpdateItemRow(
                            item.coverImageUrl,
                            item.issueTitle,
                            null,
                            { onMagazineClick(item) },
                            articleViewModel
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one tappable row: a 60 dp cropped, rounded thumbnail, then the title in at most two lines
 * and an optional grey subtitle.
 */
@Composable
fun UpdateItemRow(
    img: String?,
    title: String?,
    sub: String?,
    onClick: () -> Unit,
    articleViewModel: ArticleViewModel,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A non-null img is turned into a full URL by ApiClient.contentUrl; a null img reaches
        // AsyncImage as null.
        AsyncImage(
            model = img?.let(com.evvotor.learnielts.data.remote.ApiClient::contentUrl),
            contentDescription = title,
            modifier = Modifier.size(60.dp, 60.dp).clip(RoundedCornerShape(8.dp)),
            contentScale = ContentScale.Crop
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) gives the text column the width left after the image and spacer, so long
        // titles are ellipsized within it.
        Column(modifier = Modifier.weight(1f)) {
            // A null title shows the fixed fallback text instead of an empty line.
            Text(title ?: "标题加载失败",
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis)
            // Without a subtitle, the 4 dp spacer is also skipped so the title stays vertically
            // centred.
            if (sub != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(sub, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
        }
    }
}
