package com.evvotor.learnielts

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Style
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.evvotor.learnielts.ui.component.CandyMenuItem
import com.evvotor.learnielts.ui.component.SectionTitle
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The drawer's menus, one per DrawerLevel; the flags it is handed open the host's screens.
 * Back steps up one level (drawerBackNavigation), and MAIN_MENU closes the drawer.
 */
@Composable
fun ColumnScope.AppContentDrawerContent(
    authViewModel: AuthViewModel,
    scope: CoroutineScope,
    drawerState: DrawerState,
    drawerLevel: MutableState<DrawerLevel>,
    showUserProfile: MutableState<Boolean>,
    showPeriodicalsList: MutableState<Boolean>,
    learningPlanTarget: MutableState<String?>,
    selectedPlan: MutableState<String?>,
    showMyNotesScreen: MutableState<Boolean>,
    showWritingList: MutableState<Boolean>,
    showListenList: MutableState<Boolean>,
    showAudioBookList: MutableState<Boolean>,
    showOneHourEnglishList: MutableState<Boolean>,
    showRecitalList: MutableState<Boolean>,
    showRecitalDetail: MutableState<Boolean>,
    showCet4List: MutableState<Boolean>,
    showCet6List: MutableState<Boolean>,
    showNpeeList: MutableState<Boolean>,
    showPlanWordCalendar: MutableState<Boolean>,
    selectedPeriodicalType: MutableState<String>,
    showMyGroups: MutableState<Boolean>,
    showStarMapList: MutableState<Boolean>,
    showMapList: MutableState<Boolean>,
    showAboutApp: MutableState<Boolean>,
    showWordList: MutableState<Boolean>,
    showFlipCard: MutableState<Boolean>,
    showWordToMeaningSelect: MutableState<Boolean>,
    wordToMeaningSelectScreenState: MutableState<String>,
    showWordMeaningMatch: MutableState<Boolean>,
    wordMeaningMatchState: MutableState<String>,
    showMeaningSelect: MutableState<Boolean>,
    chineseTestScreenState: MutableState<String>,
    showChineseToEnglishSelect: MutableState<Boolean>,
    showChineseToEnglish: MutableState<Boolean>,
    showListeningTest: MutableState<Boolean>,
    showWordSentencePage: MutableState<Boolean>,
    flipCardState: MutableState<String>,
    listeningTestState: MutableState<String>,
    chineseSelectScreenState: MutableState<String>,
    showLearningPlan: MutableState<Boolean>,
    meaningSelectScreenState: MutableState<String>,
    showArticleList: MutableState<Boolean>,
    showArticleDetail: MutableState<Boolean>,
    showWritingDetail: MutableState<Boolean>,
    context: Context,
    currentPlanForTest: MutableState<PlanInfo?>,
    showSpeechRecognitionTest: MutableState<Boolean>,
    speechRecognitionTestState: MutableState<String>,
    showStarMapVisualization: MutableState<Boolean>,
    showMapExercise: MutableState<Boolean>,
    showNpeeResult: MutableState<Boolean>,
    showGroupDetail: MutableState<Boolean>
) {
    val profile by authViewModel.profile.collectAsState()
    BackHandler(enabled = drawerState.isOpen) {
        scope.launch { drawerBackNavigation(drawerState, drawerLevel) }
    }
    // 抽屉头部：应用名、当前用户、关闭按钮
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Learn IELTS",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF2D3436)
        )
        IconButton(onClick = { scope.launch { closeDrawer(drawerState) } }) {
            Icon(Icons.Default.Close, contentDescription = "关闭菜单", tint = Color(0xFF2D3436))
        }
    }
    Text(
        text = profile?.nickname ?: profile?.email ?: "",
        modifier = Modifier.padding(horizontal = 20.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = Color(0xFF636E72)
    )
    val plans by authViewModel.plans.collectAsState()
    // 删除学习计划前的确认
    val planToDelete = remember { mutableStateOf<PlanInfo?>(null) }
    if (drawerLevel.value == DrawerLevel.MAIN_MENU) {
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionTitle("学习")
            CandyMenuItem(
                icon = Icons.Default.MenuBook,
                label = "学习计划",
                description = "创建、管理与删除学习计划",
                accentColor = Color(0xFF4A90E2),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_MENU }
            )
            CandyMenuItem(
                icon = Icons.Default.Edit,
                label = "写作练习",
                description = "AI 批改作文，分享到社区",
                accentColor = Color(0xFF00B894),
                onClick = {
                    drawerLevel.value = DrawerLevel.WRITING_LIST
                    showWritingList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("考试")
            CandyMenuItem(
                icon = Icons.Default.School,
                label = "真题模考",
                description = "四级、六级、考研英语真题",
                accentColor = Color(0xFF8E44AD),
                onClick = { drawerLevel.value = DrawerLevel.EXAM_TYPE_MENU }
            )
            SectionTitle("小组")
            CandyMenuItem(
                icon = Icons.Default.Group,
                label = "我的小组",
                description = "创建或加入学习小组，查看组员进度",
                accentColor = Color(0xFF27AE60),
                onClick = {
                    drawerLevel.value = DrawerLevel.MY_GROUPS
                    showMyGroups.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("听力")
            CandyMenuItem(
                icon = Icons.Default.Hearing,
                label = "精听",
                description = "音视频逐句精听与听力小测",
                accentColor = Color(0xFF8E44AD),
                onClick = {
                    drawerLevel.value = DrawerLevel.AUDIO_VIDEO_LIST
                    showListenList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            CandyMenuItem(
                icon = Icons.Default.Headphones,
                label = "有声书",
                description = "分章收听，段落随音频高亮",
                accentColor = Color(0xFFF39C12),
                onClick = {
                    drawerLevel.value = DrawerLevel.AUDIO_BOOKS_LIST
                    showAudioBookList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("我的")
            CandyMenuItem(
                icon = Icons.Default.Person,
                label = "个人中心",
                description = "头像昵称、词本与会员",
                accentColor = Color(0xFFFF6F91),
                onClick = {
                    drawerLevel.value = DrawerLevel.USER_PROFILE
                    showUserProfile.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("单词")
            CandyMenuItem(
                icon = Icons.Default.Style,
                label = "翻牌记忆",
                description = "按日期翻看学过的单词",
                accentColor = Color(0xFFFF8A65),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_CARD_MENU }
            )
            SectionTitle("其他")
            CandyMenuItem(
                icon = Icons.Default.Info,
                label = "关于 App",
                description = "版本与备案信息",
                accentColor = Color(0xFF4A90E2),
                onClick = {
                    showAboutApp.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
        }
    } else if (drawerLevel.value == DrawerLevel.EXAM_TYPE_MENU) {
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionTitle("真题模考")
            CandyMenuItem(
                icon = Icons.Default.School,
                label = "四级真题",
                description = "大学英语四级：写作、听力、阅读、翻译",
                accentColor = Color(0xFF4A90E2),
                onClick = {
                    drawerLevel.value = DrawerLevel.CET4_TEST_LIST
                    showCet4List.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            CandyMenuItem(
                icon = Icons.Default.School,
                label = "六级真题",
                description = "大学英语六级：写作、听力、阅读、翻译",
                accentColor = Color(0xFFE67E22),
                onClick = {
                    drawerLevel.value = DrawerLevel.CET6_TEST_LIST
                    showCet6List.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
        }
    } else if (drawerLevel.value == DrawerLevel.PLAN_CARD_MENU) {
        // 翻牌记忆：已学单词或某个计划，flipCardState 为计划名（空串为全部已学单词）
        val plans by authViewModel.plans.collectAsState()
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionTitle("翻牌记忆")
            (listOf("" to "已学单词") + plans.map { it.planName to it.planName }).forEach { (key, label) ->
                CandyMenuItem(
                    icon = Icons.Default.Style,
                    label = label,
                    description = if (key.isEmpty()) "所有计划学过的单词" else "该计划学过的单词",
                    accentColor = Color(0xFFFF8A65),
                    onClick = {
                        flipCardState.value = key
                        showFlipCard.value = true
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                        scope.launch { closeDrawerOnNavigation1(drawerState) }
                    }
                )
            }
        }
    }
    // 学习计划：创建 / 管理（单词日历、删除）
    val planLevel = drawerLevel.value
    if (planLevel in listOf(DrawerLevel.PLAN_MENU, DrawerLevel.PLAN_MANAGE_MENU, DrawerLevel.PLAN_WORD_CALENDAR, DrawerLevel.PLAN_DELETE_MENU)) {
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CandyMenuItem(Icons.Default.ArrowBack, "返回上一级", Color(0xFF636E72)) {
                scope.launch { drawerBackNavigation(drawerState, drawerLevel) }
            }
            when (planLevel) {
                DrawerLevel.PLAN_MENU -> {
                    SectionTitle("学习计划")
                    CandyMenuItem(
                        icon = Icons.Default.PlaylistAdd,
                        label = "创建学习计划",
                        description = "选择词表，设定每日新词数",
                        accentColor = Color(0xFF4A90E2),
                        onClick = {
                            showLearningPlan.value = true
                            scope.launch { closeDrawerOnNavigation1(drawerState) }
                        }
                    )
                    CandyMenuItem(
                        icon = Icons.Default.Settings,
                        label = "管理学习计划",
                        description = "单词日历、删除计划",
                        accentColor = Color(0xFF00B894),
                        onClick = { drawerLevel.value = DrawerLevel.PLAN_MANAGE_MENU }
                    )
                }
                DrawerLevel.PLAN_MANAGE_MENU -> {
                    SectionTitle("管理学习计划")
                    CandyMenuItem(
                        icon = Icons.Default.CalendarMonth,
                        label = "单词日历",
                        description = "按日期查看计划的新词",
                        accentColor = Color(0xFF4A90E2),
                        onClick = { drawerLevel.value = DrawerLevel.PLAN_WORD_CALENDAR }
                    )
                    CandyMenuItem(
                        icon = Icons.Default.Delete,
                        label = "删除学习计划",
                        description = "删除本地与服务器上的计划",
                        accentColor = Color(0xFFFF6F91),
                        onClick = { drawerLevel.value = DrawerLevel.PLAN_DELETE_MENU }
                    )
                }
                else -> {
                    val deleting = planLevel == DrawerLevel.PLAN_DELETE_MENU
                    SectionTitle(if (deleting) "选择要删除的计划" else "选择计划")
                    if (plans.isEmpty()) Text("暂无学习计划", color = Color(0xFF636E72))
                    plans.forEach { plan ->
                        CandyMenuItem(
                            icon = if (deleting) Icons.Default.Delete else Icons.Default.EventNote,
                            label = plan.planName,
                            description = "${plan.selectedPlan.removeSuffix(".db")} · 每日 ${plan.dailyCount} 词",
                            accentColor = if (deleting) Color(0xFFFF6F91) else Color(0xFF4A90E2),
                            onClick = {
                                if (deleting) {
                                    planToDelete.value = plan
                                } else {
                                    selectedPlan.value = plan.planName
                                    showPlanWordCalendar.value = true
                                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
    planToDelete.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { planToDelete.value = null },
            title = { Text("删除学习计划") },
            text = { Text("确定删除计划「${plan.planName}」吗？") },
            confirmButton = {
                TextButton(onClick = {
                    authViewModel.deletePlanOnServer(plan)
                    planToDelete.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { planToDelete.value = null }) { Text("取消") } }
        )
    }
}
