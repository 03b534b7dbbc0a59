/*
 * Builds the side drawer as a header plus one menu chosen by drawerLevel. Each menu item does one
 * of two things. It either moves drawerLevel to a deeper menu and keeps the drawer open, or it
 * writes host-owned MutableState flags and strings and then launches closeDrawerOnNavigation1,
 * leaving the host to draw the chosen screen. Menus come from three blocks: an if-else chain, the
 * plan-management column and the quiz-source when. Their level sets do not overlap, so at most one
 * menu renders, and any other level shows only the header. A local confirmation dialog guards plan
 * deletion.
 */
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
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Article
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.ArticleViewModelFactory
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
    // The profile is collected as Compose state, so the header text below updates whenever the
    // view model publishes a new profile.
    val profile by authViewModel.profile.collectAsState()
    // Enabled only while the drawer is open, so with the drawer closed a back press falls through
    // to the BackHandlers of the screen the host is showing.
    BackHandler(enabled = drawerState.isOpen) {
        scope.launch { drawerBackNavigation(drawerState, drawerLevel) }
    }
    // 抽屉头部：应用名、当前用户、关闭按钮
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the title all the width left after the close button, which pushes the
        // button to the right edge.
        Text(
            text = "Learn IELTS",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF2D3436)
        )
        // Closing here leaves drawerLevel unchanged, so reopening the drawer shows the same menu
        // level it was closed on.
        IconButton(onClick = { scope.launch { closeDrawer(drawerState) } }) {
            Icon(Icons.Default.Close, contentDescription = "关闭菜单", tint = Color(0xFF2D3436))
        }
    }
    // Falls back from nickname to email and then to an empty string, so the line keeps its place
    // in the layout even before any profile has loaded.
    Text(
        text = profile?.nickname ?: profile?.email ?: "",
        modifier = Modifier.padding(horizontal = 20.dp),
        style = MaterialTheme.typography.bodyMedium,
        color = Color(0xFF636E72)
    )
    // Collected once here and used by the speech, sentence, plan-management and quiz-source menus;
    // the flip-card menu collects its own copy inside its branch.
    val plans by authViewModel.plans.collectAsState()
    // 删除学习计划前的确认
    val planToDelete = remember { mutableStateOf<PlanInfo?>(null) }
    // Items in this menu follow two patterns. A bare drawerLevel change opens a submenu inside the
    // drawer. A level change plus a show flag and a close hands off to a host screen, which later
    // writes drawerLevel back itself.
    if (drawerLevel.value == DrawerLevel.MAIN_MENU) {
        // verticalScroll lets the long main menu scroll inside the drawer sheet; the scroll
        // position is remembered only while this branch stays composed.
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionTitle("学习")
            // Only the level changes, so the drawer stays open and the plan-management column
            // further down takes over the drawer body.
            CandyMenuItem(
                icon = Icons.Default.MenuBook,
                label = "学习计划",
                description = "创建、管理与删除学习计划",
                accentColor = Color(0xFF4A90E2),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_MENU }
            )
            // drawerLevel is set alongside the flag, so the drawer's position records the open
            // screen. WRITING_LIST matches none of the menu blocks in this function, so reopening
            // the drawer while writing shows just the header.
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
            SectionTitle("阅读")
            // Enters READING_MENU, where a category must be picked before any reading screen
            // opens.
            CandyMenuItem(
                icon = Icons.Default.Article,
                label = "文章阅读",
                description = "新闻、日报、90 天阅读、一小时英语与杂志",
                accentColor = Color(0xFF009688),
                onClick = { drawerLevel.value = DrawerLevel.READING_MENU }
            )
            SectionTitle("考试")
            // EXAM_TYPE_MENU lists the three paper types, and each opens its own list screen on
            // the host.
            CandyMenuItem(
                icon = Icons.Default.School,
                label = "真题模考",
                description = "四级、六级、考研英语真题",
                accentColor = Color(0xFF8E44AD),
                onClick = { drawerLevel.value = DrawerLevel.EXAM_TYPE_MENU }
            )
            SectionTitle("小组")
            // Sets MY_GROUPS together with showMyGroups; the host's group screens then write
            // MY_GROUPS, GROUP_DETAIL or MAIN_MENU back into drawerLevel as the user moves between
            // them.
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
            // No show flag is set for the community: the host draws CommunityHost purely because
            // drawerLevel equals COMMUNITY, so this level value alone opens the screen.
            CandyMenuItem(
                icon = Icons.Default.Forum,
                label = "社区",
                description = "小组里的帖子、点赞与评论",
                accentColor = Color(0xFF16A085),
                onClick = {
                    drawerLevel.value = DrawerLevel.COMMUNITY
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("听力")
            // The listening, audio-book and recital items each pair a list level with a show flag.
            // The host checks the flag, and the list screen's back action sets the level back to
            // MAIN_MENU.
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
            // The host moves the level between RECITAL_LIST and RECITAL_DETAIL while the recital
            // screens are open.
            CandyMenuItem(
                icon = Icons.Default.RecordVoiceOver,
                label = "背诵",
                description = "逐句听原文，背诵课文",
                accentColor = Color(0xFF16A085),
                onClick = {
                    drawerLevel.value = DrawerLevel.RECITAL_LIST
                    showRecitalList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            SectionTitle("我的")
            // The host's profile screen sets the level back to MAIN_MENU both on back and after
            // logging out.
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
            // Opens PLAN_CARD_MENU, so a word source is picked inside the drawer before the
            // flip-card screen is shown.
            CandyMenuItem(
                icon = Icons.Default.Style,
                label = "翻牌记忆",
                description = "按日期翻看学过的单词",
                accentColor = Color(0xFFFF8A65),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_CARD_MENU }
            )
            // Opens the source picker for the spoken test; its first entry stands for all learned
            // words instead of a single plan.
            CandyMenuItem(
                icon = Icons.Default.Mic,
                label = "读词填空",
                description = "看中文释义，读出英文单词",
                accentColor = Color(0xFF00B894),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_SPEECH_RECOGNITION_TEST }
            )
            // Opens the source picker for sentence practice; the choice travels to the host only
            // through currentPlanForTest.
            CandyMenuItem(
                icon = Icons.Default.EditNote,
                label = "造句练习",
                description = "用学过的单词造句，AI 批改",
                accentColor = Color(0xFF00B894),
                onClick = { drawerLevel.value = DrawerLevel.PLAN_SENTENCE_MENU }
            )
            // Like the community, word flash has no flag: the host renders its screen when
            // drawerLevel is WORD_FLASH, and that screen's back action restores MAIN_MENU.
            CandyMenuItem(
                icon = Icons.Default.MusicNote,
                label = "单词快闪",
                description = "跟着音乐节拍闪现单词",
                accentColor = Color(0xFFE84393),
                onClick = {
                    drawerLevel.value = DrawerLevel.WORD_FLASH
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            // The host shows the star-map list while showStarMapList is true and moves to
            // STAR_MAP_VISUALIZATION when a map is picked.
            CandyMenuItem(
                icon = Icons.Default.AutoAwesome,
                label = "单词星图",
                description = "学过的单词点亮成星空",
                accentColor = Color(0xFF6C5CE7),
                onClick = {
                    drawerLevel.value = DrawerLevel.STAR_MAP_LIST
                    showStarMapList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            // The host shows the map list while showMapList is true and moves to MAP_EXERCISE when
            // a map is picked.
            CandyMenuItem(
                icon = Icons.Default.Map,
                label = "地图练习",
                description = "在地图上点出单词所指的地方",
                accentColor = Color(0xFF00B894),
                onClick = {
                    drawerLevel.value = DrawerLevel.MAP_LIST
                    showMapList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
            // 单词测验：先选已学单词或计划，再选日期
            listOf(
                Triple("以词选意", "看单词，选出正确的中文释义", DrawerLevel.PLAN_WORD_MEANING_SELECT),
                Triple("以意选词", "看释义，选出对应的单词", DrawerLevel.PLAN_MEANING_SELECT),
                Triple("词意匹配", "单词与释义配对消除", DrawerLevel.PLAN_WORD_MATCH),
                Triple("选择填词", "看中文，逐个字母选出单词", DrawerLevel.PLAN_CHINESE_MENU_SELECT),
                Triple("拼写填词", "看中文，拼写出单词", DrawerLevel.PLAN_CHINESE_MENU_SPELL),
                Triple("听力填空", "听读音，写出单词", DrawerLevel.PLAN_LISTEN_MENU)
            ).forEach { (label, description, level) ->
                CandyMenuItem(Icons.Default.Quiz, label, description, Color(0xFF6C5CE7)) { drawerLevel.value = level }
            }
            SectionTitle("其他")
            // Only showAboutApp is set and drawerLevel stays MAIN_MENU. The host checks this flag
            // before every other screen, so About covers whatever was open, and closing it reveals
            // that screen again.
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
    } else if (drawerLevel.value == DrawerLevel.READING_MENU) {
        // 阅读：选分类后在主界面显示清单（READING_LIST / ONE_HOUR_ENGLISH_LIST）
        val articleViewModel = viewModel<ArticleViewModel>(
            factory = ArticleViewModelFactory(context.applicationContext as android.app.Application, authViewModel)
        )
        // The view model above is requested with the same class and factory as in the host. When
        // both share a ViewModelStoreOwner, viewModel() returns the instance already held, so the
        // category opened here is the one the host's reading screens observe.
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The title names the reading menu; the items below are built from a list rather than
            // written one by one.
            SectionTitle("文章阅读")
            // Each Triple is destructured as label, category key and description. A click opens
            // the category before changing any flags. one_hour_english goes to
            // ONE_HOUR_ENGLISH_LIST and every other key goes to READING_LIST; for example, "news"
            // gives READING_LIST. showArticleDetail is cleared so that a detail left open earlier
            // does not reappear over the new list.
            listOf(
                Triple("新闻", "news", "每日英文新闻"),
                Triple("日报", "daily", "英文日报精选"),
                Triple("90 天阅读", "90_days", "小组分类阅读"),
                Triple("一小时英语", "one_hour_english", "所有用户通用的核心课程"),
                Triple("杂志", "magazines", "按期阅读杂志文章")
            ).forEach { (label, category, description) ->
                CandyMenuItem(
                    icon = Icons.Default.Article,
                    label = label,
                    description = description,
                    accentColor = Color(0xFF009688),
                    onClick = {
                        articleViewModel.openReadingCategory(category)
                        drawerLevel.value = if (category == "one_hour_english") DrawerLevel.ONE_HOUR_ENGLISH_LIST else DrawerLevel.READING_LIST
                        showArticleDetail.value = false
                        showArticleList.value = true
                        scope.launch { closeDrawerOnNavigation1(drawerState) }
                    }
                )
            }
            // Periodicals use their own flag and the PERIODICALS_LIST level instead of
            // openReadingCategory; the host switches to its reader once the level becomes
            // PERIODICAL_READER.
            CandyMenuItem(
                icon = Icons.Default.Article,
                label = "期刊书架",
                description = "导入刊源，下载与阅读 .sava 期刊",
                accentColor = Color(0xFF009688),
                onClick = {
                    drawerLevel.value = DrawerLevel.PERIODICALS_LIST
                    showPeriodicalsList.value = true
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
            // Sets CET4_TEST_LIST. After a finished paper the host moves the level to
            // CET4_TEST_RESULT and uses that value to pick the result screen. The two items below
            // follow the same pattern with their own levels.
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
            CandyMenuItem(
                icon = Icons.Default.School,
                label = "考研英语一",
                description = "考研英语（一）：完形、阅读、新题型、翻译、写作",
                accentColor = Color(0xFF9B59B6),
                onClick = {
                    drawerLevel.value = DrawerLevel.NPEE_TEST_LIST
                    showNpeeList.value = true
                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                }
            )
        }
    } else if (drawerLevel.value == DrawerLevel.PLAN_CARD_MENU) {
        // 翻牌记忆：已学单词或某个计划，flipCardState 为计划名（空串为全部已学单词）
        val plans by authViewModel.plans.collectAsState()
        // Keys are plan names with "" put first. For example, plans "A" and "B" give items
        // labelled 已学单词, A and B with keys "", "A" and "B". Picking one resets drawerLevel to
        // MAIN_MENU, so the next drawer open starts at the top menu.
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
    } else if (drawerLevel.value == DrawerLevel.PLAN_SPEECH_RECOGNITION_TEST) {
        // 读词填空：已学单词或某个计划，speechRecognitionTestState 为计划名（空串为全部已学单词）
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A null entry first stands for all learned words. planName.orEmpty() turns it into ""
            // for speechRecognitionTestState, while currentPlanForTest keeps the PlanInfo itself
            // so the host can pass its serverId to the test.
            SectionTitle("读词填空")
            (listOf<PlanInfo?>(null) + plans).forEach { plan ->
                CandyMenuItem(
                    icon = Icons.Default.Mic,
                    label = plan?.planName ?: "已学单词",
                    description = if (plan == null) "所有计划学过的单词" else "该计划学过的单词",
                    accentColor = Color(0xFF00B894),
                    onClick = {
                        speechRecognitionTestState.value = plan?.planName.orEmpty()
                        currentPlanForTest.value = plan
                        showSpeechRecognitionTest.value = true
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                        scope.launch { closeDrawerOnNavigation1(drawerState) }
                    }
                )
            }
        }
    } else if (drawerLevel.value == DrawerLevel.PLAN_SENTENCE_MENU) {
        // 造句练习：所有已学单词或某个计划学过的单词，所选计划记在 currentPlanForTest（null 为全部）
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Unlike the two pickers above, only currentPlanForTest is written; the host derives
            // the word source from whether it is null.
            SectionTitle("造句练习")
            (listOf<PlanInfo?>(null) + plans).forEach { plan ->
                CandyMenuItem(
                    icon = Icons.Default.EditNote,
                    label = plan?.planName ?: "已学单词",
                    description = if (plan == null) "用所有计划学过的单词造句" else "用该计划学过的单词造句",
                    accentColor = Color(0xFF00B894),
                    onClick = {
                        currentPlanForTest.value = plan
                        showWordSentencePage.value = true
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                        scope.launch { closeDrawerOnNavigation1(drawerState) }
                    }
                )
            }
        }
    }
    // 学习计划：创建 / 管理（单词日历、删除）
    val planLevel = drawerLevel.value
    // These four levels share one column headed by a back item. None of them match the if-else
    // chain above, so this column is the only menu drawn for them.
    if (planLevel in listOf(DrawerLevel.PLAN_MENU, DrawerLevel.PLAN_MANAGE_MENU, DrawerLevel.PLAN_WORD_CALENDAR, DrawerLevel.PLAN_DELETE_MENU)) {
        Column(
            modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Goes through drawerBackNavigation, the same as a system back press, so it steps up
            // one level instead of jumping to a fixed one.
            CandyMenuItem(Icons.Default.ArrowBack, "返回上一级", Color(0xFF636E72)) {
                scope.launch { drawerBackNavigation(drawerState, drawerLevel) }
            }
            when (planLevel) {
                // Creating a plan opens the host's plan screen without changing drawerLevel, so
                // reopening the drawer afterwards lands back in this menu.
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
                    // Moves one level deeper, to the menu that offers the word calendar and
                    // deletion.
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
                    // The delete level reuses the plan list in the else branch below, where a
                    // click becomes a request for confirmation.
                    CandyMenuItem(
                        icon = Icons.Default.Delete,
                        label = "删除学习计划",
                        description = "删除本地与服务器上的计划",
                        accentColor = Color(0xFFFF6F91),
                        onClick = { drawerLevel.value = DrawerLevel.PLAN_DELETE_MENU }
                    )
                }
                else -> {
                    // The else branch serves both PLAN_WORD_CALENDAR and PLAN_DELETE_MENU. The
                    // deleting flag switches the title, icon, colour and click action of the same
                    // plan list.
                    val deleting = planLevel == DrawerLevel.PLAN_DELETE_MENU
                    SectionTitle(if (deleting) "选择要删除的计划" else "选择计划")
                    // With no plans, the placeholder text is drawn and the forEach below adds
                    // nothing.
                    if (plans.isEmpty()) Text("暂无学习计划", color = Color(0xFF636E72))
                    // The description drops a ".db" suffix from the word-list file name. For
                    // example, selectedPlan "words.db" with dailyCount 20 shows "words · 每日 20 词";
                    // names without the suffix pass through unchanged.
                    plans.forEach { plan ->
                        CandyMenuItem(
                            icon = if (deleting) Icons.Default.Delete else Icons.Default.EventNote,
                            label = plan.planName,
                            description = "${plan.selectedPlan.removeSuffix(".db")} · 每日 ${plan.dailyCount} 词",
                            accentColor = if (deleting) Color(0xFFFF6F91) else Color(0xFF4A90E2),
                            onClick = {
                                if (deleting) {
                                    // Only records the plan; the drawer stays open, and the dialog
                                    // at the end of this function does the deletion after the user
                                    // confirms.
                                    planToDelete.value = plan
                                } else {
                                    // The name is written before the flag because the host draws
                                    // PlanWordListScreen only when showPlanWordCalendar is true
                                    // and selectedPlan is non-null.
                                    selectedPlan.value = plan.planName
                                    showPlanWordCalendar.value = true
                                    // drawerLevel stays PLAN_WORD_CALENDAR, so the next drawer
                                    // open shows this plan list again.
                                    scope.launch { closeDrawerOnNavigation1(drawerState) }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
    // 单词测验：选单词来源（SELF 层级为已学单词）后打开测验
    val quizBack = { scope.launch { drawerBackNavigation(drawerState, drawerLevel) }; Unit }
    // Both lambdas end in Unit, so their type is () -> Unit instead of returning the Job from
    // launch; quizBack steps up a level and quizOpen hands off to the host.
    val quizOpen = { scope.launch { closeDrawerOnNavigation1(drawerState) }; Unit }
    // The six quiz items in the main menu set only the base levels. For example, 以意选词 sets
    // PLAN_MEANING_SELECT and matches the second branch. A base level and its SELF counterpart
    // reach the same QuizSourceMenu call, which also receives the flag and plan-name state the
    // host reads. The last three quizzes pass null and have no SELF level.
    when (drawerLevel.value) {
        DrawerLevel.PLAN_WORD_MEANING_SELECT, DrawerLevel.PLAN_SELF_WORD_MEANING_SELECT -> QuizSourceMenu("以词选意", DrawerLevel.PLAN_WORD_MEANING_SELECT,
            DrawerLevel.PLAN_SELF_WORD_MEANING_SELECT, plans, drawerLevel, showWordToMeaningSelect, wordToMeaningSelectScreenState, quizBack, quizOpen)
        DrawerLevel.PLAN_MEANING_SELECT, DrawerLevel.PLAN_SELF_MEANING_SELECT -> QuizSourceMenu("以意选词", DrawerLevel.PLAN_MEANING_SELECT,
            DrawerLevel.PLAN_SELF_MEANING_SELECT, plans, drawerLevel, showMeaningSelect, meaningSelectScreenState, quizBack, quizOpen)
        DrawerLevel.PLAN_WORD_MATCH, DrawerLevel.PLAN_SELF_WORD_MATCH -> QuizSourceMenu("词意匹配", DrawerLevel.PLAN_WORD_MATCH,
            DrawerLevel.PLAN_SELF_WORD_MATCH, plans, drawerLevel, showWordMeaningMatch, wordMeaningMatchState, quizBack, quizOpen)
        DrawerLevel.PLAN_CHINESE_MENU_SELECT -> QuizSourceMenu("选择填词", DrawerLevel.PLAN_CHINESE_MENU_SELECT, null, plans, drawerLevel,
            showChineseToEnglishSelect, chineseSelectScreenState, quizBack, quizOpen)
        DrawerLevel.PLAN_CHINESE_MENU_SPELL -> QuizSourceMenu("拼写填词", DrawerLevel.PLAN_CHINESE_MENU_SPELL, null, plans, drawerLevel,
            showChineseToEnglish, chineseTestScreenState, quizBack, quizOpen)
        DrawerLevel.PLAN_LISTEN_MENU -> QuizSourceMenu("听力填空", DrawerLevel.PLAN_LISTEN_MENU, null, plans, drawerLevel,
            showListeningTest, listeningTestState, quizBack, quizOpen)
        else -> {}
    }
    // Placed after all the menu blocks and keyed only on planToDelete, so the dialog stays up even
    // if drawerLevel changes. Confirm asks the view model to delete the plan on the server and
    // then clears the request; dismiss and cancel only clear it.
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
