/*
 * Runs the app from launch to the signed-in screens. AppNavigation steps an AppLaunchState machine
 * forward in a LaunchedEffect that watches the privacy agreement and the auth token, and it draws
 * one screen per state, with a mandatory privacy dialog on top until agreement is stored.
 * AppDrawerHost owns the remembered flags and selections, hands the same MutableState objects to
 * the drawer sheet, and picks the visible screen with a long if-else chain whose order sets
 * priority; several of its branches also read drawerLevel to choose a sub-screen. MainContent
 * draws the home screen, or notifications in its place.
 */
package com.evvotor.learnielts

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.ui.component.PrivacyPolicyDialog
import com.evvotor.learnielts.data.model.AudioBookSnippet
import com.evvotor.learnielts.data.model.ListenItem
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.data.model.WordStarMapItem
import com.evvotor.learnielts.ui.screen.AboutAppScreen
import com.evvotor.learnielts.ui.screen.AudioBookDetailScreen
import com.evvotor.learnielts.ui.screen.AudioBookListScreen
import com.evvotor.learnielts.data.model.ArticleSnippet
import androidx.activity.compose.BackHandler
import com.evvotor.learnielts.ui.screen.ArticleDetailScreen
import com.evvotor.learnielts.ui.screen.ArticleListScreen
import com.evvotor.learnielts.ui.screen.MagazineIssuesScreen
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.ui.screen.Cet4ListScreen
import com.evvotor.learnielts.ui.screen.Cet4TestResultScreen
import com.evvotor.learnielts.ui.screen.CommunityHost
import com.evvotor.learnielts.ui.screen.Cet4TestScreen
import com.evvotor.learnielts.ui.screen.Cet6ListScreen
import com.evvotor.learnielts.ui.screen.Cet6TestScreen
import com.evvotor.learnielts.ui.screen.FlipCardMenuScreen
import com.evvotor.learnielts.ui.screen.FlipCardScreen
import com.evvotor.learnielts.ui.screen.GroupDetailScreen
import com.evvotor.learnielts.ui.screen.HomeScreen
import com.evvotor.learnielts.ui.screen.LearningPlanScreen
import com.evvotor.learnielts.ui.screen.ListenDetailScreen
import com.evvotor.learnielts.ui.screen.FollowReadScreen
import com.evvotor.learnielts.ui.screen.ListenListScreen
import com.evvotor.learnielts.ui.screen.npee.NpeeListScreen
import com.evvotor.learnielts.ui.screen.npee.NpeeTestResultScreen
import com.evvotor.learnielts.ui.screen.npee.NpeeTestScreen
import com.evvotor.learnielts.ui.screen.DailyShortScreen
import com.evvotor.learnielts.ui.screen.LoginScreen
import com.evvotor.learnielts.ui.screen.WeeklyWordsScreen
import com.evvotor.learnielts.ui.screen.MapExerciseScreen
import com.evvotor.learnielts.ui.screen.MapListScreen
import com.evvotor.learnielts.ui.screen.MyGroupsScreen
import com.evvotor.learnielts.ui.screen.NotificationScreen
import com.evvotor.learnielts.ui.screen.PlanCompletionAnimationOverlay
import com.evvotor.learnielts.ui.screen.PlanWordListScreen
import com.evvotor.learnielts.ui.screen.Quad
import com.evvotor.learnielts.ui.screen.SpeechRecognitionTestScreen
import com.evvotor.learnielts.ui.screen.SpeechRecognitionTestSetupScreen
import com.evvotor.learnielts.ui.screen.TestResultScreen
import com.evvotor.learnielts.ui.screen.ReviewProgressScreen
import com.evvotor.learnielts.ui.screen.StarMapListScreen
import com.evvotor.learnielts.ui.screen.StarMapVisualizationScreen
import com.evvotor.learnielts.ui.screen.UserProfileScreen
import com.evvotor.learnielts.ui.screen.MyNotesScreen
import com.evvotor.learnielts.ui.screen.WordFlashHomeScreen
import com.evvotor.learnielts.ui.screen.WordSentencePage
import com.evvotor.learnielts.ui.screen.MyWritingsScreen
import com.evvotor.learnielts.ui.screen.WritingDetailScreen
import com.evvotor.learnielts.ui.screen.WritingFeedbackScreen
import com.evvotor.learnielts.ui.screen.WritingListScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.FileHelper
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AppLaunchState
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.ArticleViewModelFactory
import com.evvotor.learnielts.viewmodel.AudioBookViewModel
import com.evvotor.learnielts.viewmodel.AudioBookViewModelFactory
import com.evvotor.learnielts.viewmodel.RecitationViewModel
import com.evvotor.learnielts.viewmodel.RecitationViewModelFactory
import com.evvotor.learnielts.ui.screen.RecitationDetailScreen
import com.evvotor.learnielts.ui.screen.RecitationListScreen
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.Cet4ViewModel
import com.evvotor.learnielts.viewmodel.Cet4ViewModelFactory
import com.evvotor.learnielts.viewmodel.Cet6ViewModel
import com.evvotor.learnielts.viewmodel.Cet6ViewModelFactory
import com.evvotor.learnielts.viewmodel.GroupViewModel
import com.evvotor.learnielts.viewmodel.GroupViewModelFactory
import com.evvotor.learnielts.viewmodel.ListenViewModel
import com.evvotor.learnielts.viewmodel.ListenViewModelFactory
import com.evvotor.learnielts.viewmodel.NpeeViewModel
import com.evvotor.learnielts.viewmodel.NpeeViewModelFactory
import com.evvotor.learnielts.viewmodel.fetchLaunchScreenConfigSync
import kotlinx.coroutines.launch

/**
 * Launch flow: the mandatory privacy policy first, then the login check, then the main content.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    // The SharedPreferences handle is remembered, so it is looked up once per composition; onAgree
    // below writes the agreement into the same file.
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    // Seeded from the stored flag, so a user who agreed earlier never sees the dialog again; after
    // that only onAgree changes it.
    var agreed by remember { mutableStateOf(prefs.getBoolean("privacy_policy_agreed", false)) }
    // AuthViewModel is created without a factory and then passed into every factory below, so all
    // feature view models see the same sign-in state.
    val authViewModel: AuthViewModel = viewModel()
    // 与 MainActivity 共用同一个 ArticleViewModel（其依赖 AuthViewModel）
    val articleViewModel = viewModel<ArticleViewModel>(
        factory = ArticleViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    // A null token means signed out; both the launch effect and the screen selection below read
    // it.
    val token by authViewModel.token.collectAsState()
    // 上次启动同步的开屏配置；本次启动再为下次同步
    val launchConfig = remember { articleViewModel.launchConfigFromLastTime(context.cacheDir) }
    // LaunchedEffect(Unit) runs once each time this composable enters composition. launchConfig
    // has already been remembered from the cache, so whatever this fetch stores affects only the
    // next launch.
    LaunchedEffect(Unit) { articleViewModel.fetchLaunchScreenConfigSync(context.cacheDir) }

    // 启动阶段按 AppLaunchState 的顺序走；退出登录回到登录检查
    var launchState by rememberSaveable { mutableStateOf(AppLaunchState.SIGNATURE_SPLASH) }
    // Advances by ordinal, so the stage order is the declaration order of AppLaunchState. Because
    // launchState comes from rememberSaveable, the current stage survives activity recreation and
    // the launch screens are not replayed after a configuration change.
    val next = { launchState = AppLaunchState.entries[launchState.ordinal + 1] }
    // Keyed on launchState, agreed and token, the effect reruns whenever one of them changes. Each
    // branch that fires changes launchState, which starts another run. Consecutive stages whose
    // condition already holds are therefore passed one after another with no user input.
    LaunchedEffect(launchState, agreed, token) {
        // At most one branch fires per run, and no branch fires for a stage that waits on a
        // screen's continue callback.
        when {
            // While agreement is pending, SIGNATURE_SPLASH matches no screen branch below, so the
            // plain title box shows under the privacy dialog.
            launchState == AppLaunchState.SIGNATURE_SPLASH && agreed -> next()
            // With no config from the last launch, the dynamic screen is skipped; with one, the
            // screen's own continue callback calls next.
            launchState == AppLaunchState.DYNAMIC_LAUNCH && launchConfig == null -> next()
            // At LOGIN_CHECK the login screen stays up until token becomes non-null, and that
            // change reruns this effect to move on.
            launchState == AppLaunchState.LOGIN_CHECK && token != null -> next()
            // Signing out at any later stage drops the state back to LOGIN_CHECK, so a new sign-in
            // passes through the stages after it again. The comparison uses enum ordinal order.
            launchState > AppLaunchState.LOGIN_CHECK && token == null -> launchState = AppLaunchState.LOGIN_CHECK
        }
    }
    when {
        // layoutToUse "weekly_words" picks the weekly screen with the configured content URL; any
        // other value, including an unexpected one, shows the daily screen.
        launchState == AppLaunchState.DYNAMIC_LAUNCH && launchConfig != null ->
            if (launchConfig.layoutToUse == "weekly_words") WeeklyWordsScreen(articleViewModel, launchConfig.contentUrl, next)
            else DailyShortScreen(articleViewModel, launchConfig.contentUrl, next)
        // Also checks token, so between a successful login and the effect advancing, the title box
        // is drawn instead of the login form.
        launchState == AppLaunchState.LOGIN_CHECK && token == null -> LoginScreen(authViewModel)
        // The two plain stages use their screens without a URL and move on when the user
        // continues.
        launchState == AppLaunchState.WEEKLY_WORDS -> WeeklyWordsScreen(articleViewModel, onContinue = next)
        launchState == AppLaunchState.DAILY_SHORTS -> DailyShortScreen(articleViewModel, onContinue = next)
        // MAIN_CONTENT with a null token falls through to the title box until the effect sends the
        // state back to LOGIN_CHECK.
        launchState == AppLaunchState.MAIN_CONTENT && token != null -> AppDrawerHost(context, articleViewModel, authViewModel)
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Fallback for any stage that has no screen of its own at that moment, such as
            // SIGNATURE_SPLASH before agreement.
            Text("Learn IELTS", style = MaterialTheme.typography.headlineLarge)
        }
    }

    // Drawn after the screen selection, so it overlays the current screen. onAgree stores the
    // flag, initializes the SDKs, and only then sets agreed, which wakes the launch effect.
    // onReject finishes the activity when the context is one. onClose does nothing, so the dialog
    // cannot be dismissed without a choice.
    if (!agreed) {
        PrivacyPolicyDialog(
            isMandatory = true,
            onAgree = {
                prefs.edit().putBoolean("privacy_policy_agreed", true).apply()
                initThirdPartySdks(context)
                agreed = true
            },
            onReject = { (context as? Activity)?.finish() },
            onClose = {}
        )
    }
}

/**
 * The signed-in app: the side drawer (AppContentDrawerSheet) around the home screen. The drawer's
 * flags pick the screen shown in place of the home screen.
 */
@Composable
fun AppDrawerHost(context: Context, articleViewModel: ArticleViewModel, authViewModel: AuthViewModel) {
    // The scope belongs to this composition; drawer moves and snackbars launched in it are
    // cancelled when AppDrawerHost leaves composition.
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Read both by the drawer sheet to pick its menu and by several branches below to pick a
    // sub-screen, so screens write it on entry and on back.
    val drawerLevel = remember { mutableStateOf(DrawerLevel.MAIN_MENU) }
    val showUserProfile = remember { mutableStateOf(false) }
    val showPeriodicalsList = remember { mutableStateOf(false) }
    val learningPlanTarget = remember { mutableStateOf<String?>(null) }
    // Names the plan for PlanWordListScreen; that branch matches only when this is non-null and
    // showPlanWordCalendar is true.
    val selectedPlan = remember { mutableStateOf<String?>(null) }
    val showMyNotesScreen = remember { mutableStateOf(false) }
    val showWritingList = remember { mutableStateOf(false) }
    val showListenList = remember { mutableStateOf(false) }
    val showAudioBookList = remember { mutableStateOf(false) }
    val showOneHourEnglishList = remember { mutableStateOf(false) }
    val showRecitalList = remember { mutableStateOf(false) }
    val showRecitalDetail = remember { mutableStateOf(false) }
    // Paired with showRecitalDetail: the recital detail screen needs both a snippet here and the
    // flag.
    val selectedRecitation = remember { mutableStateOf<com.evvotor.learnielts.data.model.RecitationSnippet?>(null) }
    val showCet4List = remember { mutableStateOf(false) }
    val showCet6List = remember { mutableStateOf(false) }
    val showNpeeList = remember { mutableStateOf(false) }
    // Set by the drawer's calendar list after selectedPlan, and cleared by the calendar screen's
    // back action.
    val showPlanWordCalendar = remember { mutableStateOf(false) }
    val selectedPeriodicalType = remember { mutableStateOf("") }
    val showMyGroups = remember { mutableStateOf(false) }
    val showStarMapList = remember { mutableStateOf(false) }
    val showMapList = remember { mutableStateOf(false) }
    val showAboutApp = remember { mutableStateOf(false) }
    val showWordList = remember { mutableStateOf(false) }
    // Written by the drawer's flip-card picker together with flipCardState; the branch below turns
    // the pair into a word source and a plan key.
    val showFlipCard = remember { mutableStateOf(false) }
    val showWordToMeaningSelect = remember { mutableStateOf(false) }
    val wordToMeaningSelectScreenState = remember { mutableStateOf("") }
    val showWordMeaningMatch = remember { mutableStateOf(false) }
    val wordMeaningMatchState = remember { mutableStateOf("") }
    val showMeaningSelect = remember { mutableStateOf(false) }
    val chineseTestScreenState = remember { mutableStateOf("") }
    val showChineseToEnglishSelect = remember { mutableStateOf(false) }
    val showChineseToEnglish = remember { mutableStateOf(false) }
    val showListeningTest = remember { mutableStateOf(false) }
    val showWordSentencePage = remember { mutableStateOf(false) }
    val flipCardState = remember { mutableStateOf("") }
    val listeningTestState = remember { mutableStateOf("") }
    val chineseSelectScreenState = remember { mutableStateOf("") }
    // Set from the drawer's plan menu and from the home screen's plan card; LearningPlanScreen
    // clears it on back.
    val showLearningPlan = remember { mutableStateOf(false) }
    val meaningSelectScreenState = remember { mutableStateOf("") }
    val showArticleList = remember { mutableStateOf(false) }
    // The article detail draws only when this flag is true and selectedArticle is non-null.
    val showArticleDetail = remember { mutableStateOf(false) }
    val selectedArticle = remember { mutableStateOf<ArticleSnippet?>(null) }
    // 首页点开的文章/杂志：从文章返回时直接回到首页
    val readingFromHome = remember { mutableStateOf(false) }
    val showWritingDetail = remember { mutableStateOf(false) }
    // Shared by the spoken test, which passes on its serverId, and the sentence page, which picks
    // its source by null; each is written by its own drawer picker.
    val currentPlanForTest = remember { mutableStateOf<PlanInfo?>(null) }
    val showSpeechRecognitionTest = remember { mutableStateOf(false) }
    val speechRecognitionTestState = remember { mutableStateOf("") }
    val showStarMapVisualization = remember { mutableStateOf(false) }
    val showMapExercise = remember { mutableStateOf(false) }
    val showNpeeResult = remember { mutableStateOf(false) }
    val showGroupDetail = remember { mutableStateOf(false) }
    // One GroupViewModel serves both the group list and the detail screen, so the details fetched
    // on selection feed the detail screen that opens next.
    val groupViewModel = viewModel<GroupViewModel>(
        factory = GroupViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    // 翻牌记忆：首页开始的环节（true 学新词 / false 复习 / null 无）与抽屉里选出的单词
    val homeSessionIsNew = remember { mutableStateOf<Boolean?>(null) }
    // Null means the flip-card date menu is showing; a list means cards are being flipped, and
    // clearing it returns to the menu.
    val flipCardWords = remember { mutableStateOf<List<String>?>(null) }
    // Read as a pair: first is the plan info and second is the word list for a learning or review
    // round started from the home screen.
    val currentSession by authViewModel.currentSession.collectAsState()
    // Used here to find a flip-card plan by name and to look for completed plans for the animation
    // overlay.
    val plans by authViewModel.plans.collectAsState()
    // Held at host level, so snackbars outlive the screens that trigger them; its SnackbarHost is
    // drawn at the bottom of the content Box.
    val snackbarHostState = remember { SnackbarHostState() }
    // 真题模考：正在作答的试卷文件、退出前的确认
    val examTestFile = remember { mutableStateOf<String?>(null) }
    // examTestFile, declared above, is shared by the CET4, CET6 and NPEE branches, and only one of
    // them is shown at a time. This flag is raised by any exam screen's back action and opens the
    // exit dialog at the end of this function.
    val askExitTest = remember { mutableStateOf(false) }
    // Created once here and handed to both the book list and the detail screen, so the selection
    // and playback state live in one instance.
    val audioBookViewModel = viewModel<AudioBookViewModel>(
        factory = AudioBookViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    // Together with the AUDIO_BOOK_DETAIL level, this selects the detail screen; its back action
    // clears it.
    val selectedAudioBook = remember { mutableStateOf<AudioBookSnippet?>(null) }
    val listenViewModel = viewModel<ListenViewModel>(
        factory = ListenViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    // Null shows the listening list; a value shows that item's detail.
    val selectedListen = remember { mutableStateOf<ListenItem?>(null) }
    // Checked before selectedListen, so follow-read covers the detail; clearing it returns to the
    // detail of the item still selected.
    val followReadListen = remember { mutableStateOf<ListenItem?>(null) }
    // 读词填空：题目（单词, 释义）与完成后的结果
    val speechTestQuestions = remember { mutableStateOf<List<Pair<String, String>>?>(null) }
    // A non-null value shows the result screen; retry clears only this list, so the same questions
    // in speechTestQuestions are asked again.
    val speechTestResults = remember { mutableStateOf<List<Quad>?>(null) }
    // 复习进度：首页计划卡片（含遗忘单词激活）的进度条
    val reviewProgressPlan = remember { mutableStateOf<PlanInfo?>(null) }
    // 地图练习：列表中选中的地图（MAP_LIST -> MAP_EXERCISE）
    val selectedMap = remember { mutableStateOf<MapManifestItem?>(null) }
    // 星图：列表中选中的星图，或首页计划卡片的星星所指的计划
    val selectedStarMap = remember { mutableStateOf<WordStarMapItem?>(null) }
    // When set, the visualization shows this plan and ignores selectedStarMap; it is cleared by
    // the visualization's back handler.
    val starMapPlan = remember { mutableStateOf<PlanInfo?>(null) }
    // 单词测验：显示标志与计划名（空串为已学单词），及对应的抽屉层级
    val quizFlags = listOf(
        showWordToMeaningSelect to wordToMeaningSelectScreenState, showMeaningSelect to meaningSelectScreenState,
        showWordMeaningMatch to wordMeaningMatchState, showChineseToEnglishSelect to chineseSelectScreenState,
        showChineseToEnglish to chineseTestScreenState, showListeningTest to listeningTestState
    )
    // Index-aligned with quizFlags: entry i of one belongs with entry i of the other. For example,
    // index 2 pairs showWordMeaningMatch with PLAN_WORD_MATCH, so reordering one list without the
    // other would give a quiz the wrong level.
    val quizLevels = listOf(
        DrawerLevel.PLAN_WORD_MEANING_SELECT, DrawerLevel.PLAN_MEANING_SELECT, DrawerLevel.PLAN_WORD_MATCH,
        DrawerLevel.PLAN_CHINESE_MENU_SELECT, DrawerLevel.PLAN_CHINESE_MENU_SPELL, DrawerLevel.PLAN_LISTEN_MENU
    )
    // 写作练习：所选题目；writingPage 为 "feedback"（批改结果）、"mine"（我的作文）或空
    val selectedWritingPrompt = remember { mutableStateOf<ArticleSnippet?>(null) }
    // Checked before the prompt screens, so while it is "mine" or "feedback" those pages cover the
    // list and detail; setting it back to "" reveals whichever was open.
    val writingPage = remember { mutableStateOf("") }
    // 听写调试（开发者）：打开中；选定的词表（分类、词表、单词）
    val showSpeechDebug = remember { mutableStateOf(false) }
    // Null shows the setup screen; the triple holds the book, the plan and the word range returned
    // from setup.
    val speechDebugPlan = remember { mutableStateOf<Triple<String, String, List<String>>?>(null) }
    // The drawer sheet receives the same MutableState objects declared above, so its writes
    // recompose this content, and screens writing drawerLevel change the menu the drawer shows
    // next.
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            AppContentDrawerSheet(
                authViewModel,
                scope,
                drawerState,
                drawerLevel,
                showUserProfile,
                showPeriodicalsList,
                learningPlanTarget,
                selectedPlan,
                showMyNotesScreen,
                showWritingList,
                showListenList,
                showAudioBookList,
                showOneHourEnglishList,
                showRecitalList,
                showRecitalDetail,
                showCet4List,
                showCet6List,
                showNpeeList,
                showPlanWordCalendar,
                selectedPeriodicalType,
                showMyGroups,
                showStarMapList,
                showMapList,
                showAboutApp,
                showWordList,
                showFlipCard,
                showWordToMeaningSelect,
                wordToMeaningSelectScreenState,
                showWordMeaningMatch,
                wordMeaningMatchState,
                showMeaningSelect,
                chineseTestScreenState,
                showChineseToEnglishSelect,
                showChineseToEnglish,
                showListeningTest,
                showWordSentencePage,
                flipCardState,
                listeningTestState,
                chineseSelectScreenState,
                showLearningPlan,
                meaningSelectScreenState,
                showArticleList,
                showArticleDetail,
                showWritingDetail,
                context,
                currentPlanForTest,
                showSpeechRecognitionTest,
                speechRecognitionTestState,
                showStarMapVisualization,
                showMapExercise,
                showNpeeResult,
                showGroupDetail
            )
        }
    ) {
        // Branch order sets priority, and only the first true branch draws. About wins over
        // everything: with showAboutApp and showWritingList both true, About shows, and closing it
        // reveals the writing screens unchanged. A home learning or review round comes before
        // every drawer screen except About and speech debug. Home content draws only when every
        // earlier condition is false.
        Box(Modifier.fillMaxSize()) {
            // Copied into a local val so the null check in the home-round branch smart-casts,
            // which a delegated property does not allow.
            val session = currentSession
            if (showAboutApp.value) {
                // Closing About only clears its flag and leaves drawerLevel untouched, so the
                // screen underneath comes back as it was.
                AboutAppScreen(onBack = { showAboutApp.value = false })
            } else if (showSpeechDebug.value) {
                // 听写调试：选词表 -> 逐词录音提交识别；返回回到选词表
                val debug = speechDebugPlan.value
                // onStartDebug ignores its third argument and keeps the book, the plan and the
                // test range.
                if (debug == null) {
                    // Its back action clears showSpeechDebug and returns to the home screen.
                    com.evvotor.learnielts.ui.screen.SpeechRecognitionDebugSetupScreen(
                        onBack = { showSpeechDebug.value = false },
                        onStartDebug = { book, plan, _, testRange -> speechDebugPlan.value = Triple(book, plan, testRange) },
                        viewModel = viewModel()
                    )
                } else {
                    // remember(debug) reloads the debugged words only when a different selection
                    // is made; back clears the selection and returns to setup while
                    // showSpeechDebug stays true.
                    com.evvotor.learnielts.ui.screen.SpeechRecognitionDebugScreen(
                        debug.first, debug.second, debug.third,
                        remember(debug) { com.evvotor.learnielts.ui.screen.loadDebuggedWords(context) },
                        authViewModel, viewModel(), onBack = { speechDebugPlan.value = null }
                    )
                }
            } else if (homeSessionIsNew.value != null && session != null) {
                // 首页的学习/复习：翻牌记忆当前计划的单词，结束或退出时提示
                FlipCardScreen(
                    context = context,
                    isNewWordSession = homeSessionIsNew.value == true,
                    wordList = session.second,
                    viewModel = viewModel(),
                    info = session.first,
                    onNewWordSessionComplete = {
                        homeSessionIsNew.value = null
                        scope.launch { showNoNewWordsSnackbar(snackbarHostState) }
                    },
                    onReviewSessionComplete = {
                        homeSessionIsNew.value = null
                        scope.launch { showNoReviewWordsSnackbar(snackbarHostState) }
                    },
                    onBackPress = {
                        homeSessionIsNew.value = null
                        scope.launch { showRoundExitedSnackbar(snackbarHostState) }
                    }
                )
            } else if (showFlipCard.value) {
                // 抽屉的翻牌记忆：先选日期，再翻看所选日期的单词
                val words = flipCardWords.value
                // An empty flipCardState means learned words, giving source LEARNED_WORDS and a
                // null planKey; any other value is a plan name used as planKey with
                // SCHEDULED_PLAN.
                if (words == null) {
                    // The menu's start callback hands over the chosen words, which switches this
                    // branch to the card screen; its back action closes the flip-card flow.
                    FlipCardMenuScreen(
                        context = context,
                        source = if (flipCardState.value.isEmpty()) WordPlanSource.LEARNED_WORDS else WordPlanSource.SCHEDULED_PLAN,
                        planKey = flipCardState.value.ifEmpty { null },
                        onStartTest = { flipCardWords.value = it },
                        onBack = { showFlipCard.value = false }
                    )
                } else {
                    // info is looked up by plan name, so the learned-words key "" yields null.
                    // isNewWordSession is false here, so the new-word callback stays empty.
                    // Finishing or leaving clears the words and returns to the date menu.
                    FlipCardScreen(
                        context = context,
                        isNewWordSession = false,
                        wordList = words,
                        viewModel = viewModel(),
                        info = plans.find { it.planName == flipCardState.value },
                        onNewWordSessionComplete = {},
                        onReviewSessionComplete = {
                            flipCardWords.value = null
                            scope.launch { showNoReviewWordsSnackbar(snackbarHostState) }
                        },
                        onBackPress = {
                            flipCardWords.value = null
                            scope.launch { showRoundExitedSnackbar(snackbarHostState) }
                        }
                    )
                }
            } else if (showSpeechRecognitionTest.value) {
                // 读词填空：选日期 -> 逐词读出 -> 测试结果（重试用同一组题）
                val questions = speechTestQuestions.value
                // The three steps are picked by state: results first when present, setup while
                // there are no questions, otherwise the test.
                val results = speechTestResults.value
                if (results != null) {
                    // Back clears both lists and returns to setup; retry clears only the results
                    // and reuses the questions.
                    TestResultScreen(results, onBack = {
                        speechTestResults.value = null
                        speechTestQuestions.value = null
                    }, onRetry = { speechTestResults.value = null })
                } else if (questions == null) {
                    // An empty test state means learned words with a null planId; back here closes
                    // the spoken-test flow.
                    SpeechRecognitionTestSetupScreen(
                        context, viewModel(),
                        source = if (speechRecognitionTestState.value.isEmpty()) WordPlanSource.LEARNED_WORDS else WordPlanSource.SCHEDULED_PLAN,
                        planId = speechRecognitionTestState.value.ifEmpty { null },
                        onStartTest = { speechTestQuestions.value = it },
                        onBack = { showSpeechRecognitionTest.value = false }
                    )
                } else {
                    // The plan's serverId is null when all learned words were chosen. onFinish
                    // stores the results as a list and ignores its second argument, and back
                    // clears the questions to return to setup.
                    SpeechRecognitionTestScreen(
                        context, questions, viewModel(), authViewModel, currentPlanForTest.value?.serverId,
                        onFinish = { r, _ -> speechTestResults.value = r.toList() },
                        onBack = { speechTestQuestions.value = null }
                    )
                }
            } else if (showGroupDetail.value) {
                // Checked before the group list. Both flags stay true while the detail is open, so
                // clearing showGroupDetail lands back on the list.
                GroupDetailScreen(groupViewModel, authViewModel, onBack = {
                    showGroupDetail.value = false
                    drawerLevel.value = DrawerLevel.MY_GROUPS
                })
            } else if (showMyGroups.value) {
                // Selecting a group starts fetching its details before the detail flag is raised;
                // back from the list resets the drawer to MAIN_MENU.
                MyGroupsScreen(
                    groupViewModel,
                    authViewModel,
                    onBack = {
                        showMyGroups.value = false
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                    },
                    onGroupSelected = { group ->
                        groupViewModel.fetchGroupDetails(group.id)
                        showGroupDetail.value = true
                        drawerLevel.value = DrawerLevel.GROUP_DETAIL
                    }
                )
            } else if (showMyNotesScreen.value) {
                // 我的笔记（个人中心）：笔记列表 -> 文章详情；返回回到个人中心
                val noteArticle = remember { mutableStateOf<ArticleSnippet?>(null) }
                // noteArticle is remembered inside this branch, so it is dropped when the branch
                // leaves composition and notes always reopen at their list.
                val snippet = noteArticle.value
                if (snippet != null) {
                    // Opened as a plain article, not a magazine one; back clears noteArticle and
                    // shows the notes list again.
                    ArticleDetailScreen(snippet, articleViewModel, authViewModel = authViewModel, isMagazineArticle = false, onBack = { noteArticle.value = null })
                } else {
                    // The note's article id and title fill the first two ArticleSnippet fields,
                    // and the other two are left null.
                    MyNotesScreen(articleViewModel, onBack = { showMyNotesScreen.value = false },
                        onNoteClick = { noteArticle.value = ArticleSnippet(it.articleId, it.articleTitle, null, null) })
                }
            } else if (showUserProfile.value) {
                // 个人中心：返回或退出登录都回到首页，抽屉回到主菜单
                val closeProfile = {
                    showUserProfile.value = false
                    drawerLevel.value = DrawerLevel.MAIN_MENU
                }
                // The notes branch comes earlier, so onNavigateToMyNotes leaves showUserProfile
                // true and back from notes returns here. My writings instead turns the profile off
                // and opens the writing flow on page "mine", so back from there ends in the
                // writing list.
                UserProfileScreen(
                    authViewModel = authViewModel,
                    articleViewModel = articleViewModel,
                    onBack = closeProfile,
                    onNavigateToLapsedWords = {},
                    onNavigateToMyNotes = { showMyNotesScreen.value = true },
                    onNavigateToMyWritings = {
                        showUserProfile.value = false
                        showWritingList.value = true
                        writingPage.value = "mine"
                    },
                    onNavigateToArticleDetail = { _, _ -> },
                    onLoggedOut = closeProfile
                )
            } else if (drawerLevel.value == DrawerLevel.COMMUNITY) {
                // 社区：未设昵称时去个人中心设置
                CommunityHost(authViewModel, onBack = { drawerLevel.value = DrawerLevel.MAIN_MENU }, onNavigateToProfile = {
                    showUserProfile.value = true
                    drawerLevel.value = DrawerLevel.USER_PROFILE
                })
            } else if (showLearningPlan.value) {
                // Opened either from the drawer's plan menu or from the home plan card; back only
                // clears the flag.
                LearningPlanScreen(context, authViewModel, onBack = { showLearningPlan.value = false })
            } else if (showPlanWordCalendar.value && selectedPlan.value != null) {
                // The branch condition guarantees selectedPlan is non-null for the !! here.
                PlanWordListScreen(context, viewModel(), authViewModel, selectedPlan.value!!, onBack = { showPlanWordCalendar.value = false })
            } else if (showCet4List.value) {
                // The CET4 branch chooses among result, paper and list: the result by drawerLevel,
                // the paper by examTestFile, and the list otherwise.
                val cet4ViewModel = viewModel<Cet4ViewModel>(
                    factory = Cet4ViewModelFactory(context.applicationContext as Application, authViewModel)
                )
                val testFile = examTestFile.value
                // Finishing a paper clears the file and sets CET4_TEST_RESULT. The result's back
                // action sets CET4_TEST_LIST, and since the file is already null, the list shows.
                if (drawerLevel.value == DrawerLevel.CET4_TEST_RESULT) {
                    val score by cet4ViewModel.examScore.collectAsState()
                    Cet4TestResultScreen("四级成绩", score, onBack = { drawerLevel.value = DrawerLevel.CET4_TEST_LIST })
                } else if (testFile != null) {
                    // Back goes through askExitTest, so leaving in the middle of a paper needs
                    // confirmation in the dialog below.
                    Cet4TestScreen(
                        testFile, authViewModel, cet4ViewModel,
                        onBack = { askExitTest.value = true },
                        onTestComplete = {
                            examTestFile.value = null
                            drawerLevel.value = DrawerLevel.CET4_TEST_RESULT
                        }
                    )
                } else {
                    // Picking a paper stores its file, which switches this branch to the test
                    // screen.
                    Cet4ListScreen(
                        authViewModel,
                        onBack = {
                            showCet4List.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        },
                        onTestClick = { examTestFile.value = it }
                    )
                }
            } else if (showCet6List.value) {
                // CET6 mirrors CET4 with its own view model, levels and flag.
                val cet6ViewModel = viewModel<Cet6ViewModel>(
                    factory = Cet6ViewModelFactory(context.applicationContext as Application, authViewModel)
                )
                val testFile = examTestFile.value
                if (drawerLevel.value == DrawerLevel.CET6_TEST_RESULT) {
                    val score by cet6ViewModel.examScore.collectAsState()
                    // Reuses the CET4 result screen with a CET6 title and the CET6 score.
                    Cet4TestResultScreen("六级成绩", score, onBack = { drawerLevel.value = DrawerLevel.CET6_TEST_LIST })
                } else if (testFile != null) {
                    Cet6TestScreen(
                        testFile, authViewModel, cet6ViewModel,
                        onBack = { askExitTest.value = true },
                        onTestComplete = {
                            examTestFile.value = null
                            drawerLevel.value = DrawerLevel.CET6_TEST_RESULT
                        }
                    )
                } else {
                    Cet6ListScreen(
                        authViewModel,
                        onBack = {
                            showCet6List.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        },
                        onTestClick = { examTestFile.value = it }
                    )
                }
            } else if (showNpeeList.value) {
                // 考研英语一：试卷列表 -> 作答 -> 成绩（NPEE_TEST_LIST -> NPEE_TEST_RESULT）
                val npeeViewModel = viewModel<NpeeViewModel>(
                    factory = NpeeViewModelFactory(context.applicationContext as Application, authViewModel)
                )
                // NPEE follows the same result, paper and list order, keyed on NPEE_TEST_RESULT.
                val testFile = examTestFile.value
                if (drawerLevel.value == DrawerLevel.NPEE_TEST_RESULT) {
                    val score by npeeViewModel.examScore.collectAsState()
                    NpeeTestResultScreen(score, onBack = { drawerLevel.value = DrawerLevel.NPEE_TEST_LIST })
                } else if (testFile != null) {
                    NpeeTestScreen(testFile, npeeViewModel, onBack = { askExitTest.value = true }, onTestComplete = {
                        examTestFile.value = null
                        drawerLevel.value = DrawerLevel.NPEE_TEST_RESULT
                    })
                } else {
                    NpeeListScreen(
                        authViewModel,
                        onBack = {
                            showNpeeList.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        },
                        onTestClick = { examTestFile.value = it }
                    )
                }
            } else if (showListenList.value) {
                // 精听：列表 -> 详情（AUDIO_VIDEO_LIST）
                val item = selectedListen.value
                val followItem = followReadListen.value
                if (followItem != null) {
                    // Back clears only the follow-read item, returning to the detail of
                    // selectedListen.
                    FollowReadScreen(followItem, listenViewModel, authViewModel, onBack = { followReadListen.value = null })
                } else if (item != null) {
                    ListenDetailScreen(item, listenViewModel, onBack = { selectedListen.value = null }, onNavigateToFollowRead = { followReadListen.value = it })
                } else {
                    // Back from the list closes the listening flow and resets the drawer to
                    // MAIN_MENU.
                    ListenListScreen(
                        listenViewModel,
                        onItemSelected = { selectedListen.value = it },
                        onBack = {
                            showListenList.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        }
                    )
                }
            } else if (showArticleList.value) {
                // 阅读：分类清单 / 杂志期刊 -> 文章详情（READING_LIST、ONE_HOUR_ENGLISH_LIST -> READING_DETAIL）
                val category by articleViewModel.readingCategory.collectAsState()
                // The category decides the screen: "magazines" shows the issue list, and a value
                // starting with "magazine:" marks an issue's articles.
                val article = selectedArticle.value
                // Also clears readingFromHome, so the next reading session opened from the drawer
                // does not inherit the home flag.
                val closeReading = {
                    showArticleList.value = false
                    readingFromHome.value = false
                    drawerLevel.value = DrawerLevel.MAIN_MENU
                }
                // Back sets READING_LIST and then, when the article was opened from home, calls
                // closeReading, which replaces that with MAIN_MENU and closes the list. A home
                // article therefore returns straight to home.
                if (showArticleDetail.value && article != null) {
                    ArticleDetailScreen(article, articleViewModel, authViewModel = authViewModel, isMagazineArticle = category.startsWith("magazine:"), onBack = {
                        showArticleDetail.value = false
                        drawerLevel.value = DrawerLevel.READING_LIST
                        if (readingFromHome.value) closeReading()
                    })
                } else if (category == "magazines") {
                    // MagazineIssuesScreen gets no back callback here, so this BackHandler closes
                    // the reading flow; picking an issue asks the view model to open it.
                    BackHandler(onBack = closeReading)
                    MagazineIssuesScreen(articleViewModel, onIssueClick = { articleViewModel.openMagazineIssue(it) })
                } else {
                    // The title drops the "magazine:" prefix, so "magazine:Spring" shows "Spring".
                    // Back from an issue's articles reopens the magazines category instead of
                    // closing reading.
                    ArticleListScreen(
                        title = category.removePrefix("magazine:"),
                        articleViewModel = articleViewModel,
                        onArticleClick = {
                            selectedArticle.value = it
                            showArticleDetail.value = true
                            drawerLevel.value = DrawerLevel.READING_DETAIL
                        },
                        onBack = { if (category.startsWith("magazine:")) articleViewModel.openReadingCategory("magazines") else closeReading() }
                    )
                }
            } else if (showPeriodicalsList.value) {
                // 期刊书架 -> 阅读（PERIODICALS_LIST -> PERIODICAL_READER）
                val issuePath = remember { mutableStateOf("") }
                // issuePath is remembered inside this branch, so leaving the periodicals resets it
                // to "" and the shelf shows next time. The reader needs both PERIODICAL_READER and
                // a non-empty path.
                if (drawerLevel.value == DrawerLevel.PERIODICAL_READER && issuePath.value.isNotEmpty()) {
                    com.evvotor.learnielts.ui.screen.PeriodicalReaderScreen(issuePath.value, articleViewModel, onBack = { drawerLevel.value = DrawerLevel.PERIODICALS_LIST })
                } else {
                    com.evvotor.learnielts.ui.screen.PeriodicalsListScreen(authViewModel, onBack = {
                        showPeriodicalsList.value = false
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                    }, onIssueClick = {
                        issuePath.value = it
                        drawerLevel.value = DrawerLevel.PERIODICAL_READER
                    })
                }
            } else if (showRecitalList.value) {
                // 背诵：清单 -> 详情（RECITAL_LIST -> RECITAL_DETAIL）
                val recitationViewModel: RecitationViewModel = viewModel(factory = RecitationViewModelFactory(context.applicationContext as Application, authViewModel))
                val snippet = selectedRecitation.value
                // The detail needs both the flag and a selected snippet; its back action keeps the
                // snippet and only clears the flag.
                if (showRecitalDetail.value && snippet != null) {
                    RecitationDetailScreen(snippet, recitationViewModel, onBack = {
                        showRecitalDetail.value = false
                        drawerLevel.value = DrawerLevel.RECITAL_LIST
                    })
                } else {
                    RecitationListScreen(recitationViewModel, articleViewModel, onBack = {
                        showRecitalList.value = false
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                    }, onRecitationClick = {
                        selectedRecitation.value = it
                        showRecitalDetail.value = true
                        drawerLevel.value = DrawerLevel.RECITAL_DETAIL
                    })
                }
            } else if (showAudioBookList.value) {
                // 有声书：书单 -> 详情（AUDIO_BOOKS_LIST -> AUDIO_BOOK_DETAIL）
                val book = selectedAudioBook.value
                // Keyed on the AUDIO_BOOK_DETAIL level and a selected book; back clears the book
                // and restores AUDIO_BOOKS_LIST.
                if (drawerLevel.value == DrawerLevel.AUDIO_BOOK_DETAIL && book != null) {
                    AudioBookDetailScreen(book, audioBookViewModel, onBack = {
                        selectedAudioBook.value = null
                        drawerLevel.value = DrawerLevel.AUDIO_BOOKS_LIST
                    })
                } else {
                    AudioBookListScreen(
                        audioBookViewModel,
                        onBookSelected = {
                            selectedAudioBook.value = it
                            drawerLevel.value = DrawerLevel.AUDIO_BOOK_DETAIL
                        },
                        onBack = {
                            showAudioBookList.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        }
                    )
                }
            } else if (showWordSentencePage.value) {
                // 造句：currentPlanForTest 为抽屉里选的计划，null 为所有已学单词
                val plan = currentPlanForTest.value
                // A null plan means all learned words; otherwise the plan's name is passed as
                // initialWord with SCHEDULED_PLAN.
                WordSentencePage(
                    context, viewModel(),
                    source = if (plan == null) WordPlanSource.LEARNED_WORDS else WordPlanSource.SCHEDULED_PLAN,
                    initialWord = plan?.planName,
                    onExit = { showWordSentencePage.value = false }
                )
            } else if (drawerLevel.value == DrawerLevel.WORD_FLASH) {
                // 单词快闪：选音乐 -> 选单词源 -> 随节拍点按
                WordFlashHomeScreen(authViewModel, viewModel(), onBack = { drawerLevel.value = DrawerLevel.MAIN_MENU })
            } else if (showStarMapVisualization.value) {
                // Back closes the visualization and clears starMapPlan. The level returns to
                // STAR_MAP_LIST when the list is still open underneath; otherwise, as when the
                // view was opened from a home plan card, it returns to MAIN_MENU.
                BackHandler {
                    showStarMapVisualization.value = false
                    starMapPlan.value = null
                    drawerLevel.value = if (showStarMapList.value) DrawerLevel.STAR_MAP_LIST else DrawerLevel.MAIN_MENU
                }
                // The list item is passed only when no plan is set, so a plan from the home card
                // takes precedence.
                StarMapVisualizationScreen(
                    item = if (starMapPlan.value == null) selectedStarMap.value else null,
                    info = starMapPlan.value,
                    authViewModel = authViewModel,
                    dictionaryViewModel = viewModel()
                )
            } else if (showStarMapList.value) {
                // Picking a map stores it and raises the visualization flag, which the earlier
                // branch then draws.
                StarMapListScreen(
                    authViewModel,
                    onMapSelected = {
                        selectedStarMap.value = it
                        showStarMapVisualization.value = true
                        drawerLevel.value = DrawerLevel.STAR_MAP_VISUALIZATION
                    },
                    onBack = {
                        showStarMapList.value = false
                        drawerLevel.value = DrawerLevel.MAIN_MENU
                    }
                )
            } else if (showMapList.value) {
                val map = selectedMap.value
                // The exercise needs both the flag and a selected map; back keeps the map and
                // returns to MAP_LIST.
                if (showMapExercise.value && map != null) {
                    MapExerciseScreen(map, authViewModel, onBack = {
                        showMapExercise.value = false
                        drawerLevel.value = DrawerLevel.MAP_LIST
                    })
                } else {
                    MapListScreen(
                        authViewModel,
                        onMapSelected = {
                            selectedMap.value = it
                            showMapExercise.value = true
                            drawerLevel.value = DrawerLevel.MAP_EXERCISE
                        },
                        onBack = {
                            showMapList.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        }
                    )
                }
            } else if (showWritingList.value) {
                // 写作练习：题目 -> 写作（WRITING_LIST -> WRITING_DETAIL）-> 批改结果；我的作文
                val prompt = selectedWritingPrompt.value
                // toList also runs after a successful community share, so a shared essay returns
                // to the prompt list.
                val toList = {
                    showWritingDetail.value = false
                    drawerLevel.value = DrawerLevel.WRITING_LIST
                }
                // "mine" is also set from the profile; back here clears the page, and since
                // showWritingList is true, the writing list shows.
                if (writingPage.value == "mine") {
                    MyWritingsScreen(articleViewModel, onBack = { writingPage.value = "" })
                } else if (writingPage.value == "feedback") {
                    WritingFeedbackScreen(articleViewModel, onBack = { writingPage.value = "" })
                } else if (showWritingDetail.value && prompt != null) {
                    // 分享成功后回到题目列表
                    WritingDetailScreen(
                        articleViewModel, authViewModel, prompt, scope,
                        onNavigateToFeedback = { writingPage.value = "feedback" },
                        onNavigateToCommunity = toList,
                        onBack = toList
                    )
                } else {
                    // The prompt is stored before the detail flag, since the detail needs both to
                    // be set.
                    WritingListScreen(
                        articleViewModel,
                        onPromptSelected = {
                            selectedWritingPrompt.value = it
                            showWritingDetail.value = true
                            drawerLevel.value = DrawerLevel.WRITING_DETAIL
                        },
                        onNavigateToMyWritings = { writingPage.value = "mine" },
                        onBack = {
                            showWritingList.value = false
                            drawerLevel.value = DrawerLevel.MAIN_MENU
                        }
                    )
                }
            } else if (reviewProgressPlan.value != null) {
                // The branch condition guarantees a non-null plan for the !! here.
                ReviewProgressScreen(reviewProgressPlan.value!!, authViewModel, onBack = { reviewProgressPlan.value = null })
            } else if (quizFlags.any { it.first.value }) {
                // 单词测验（以词选意 … 听力填空）：选日期 -> 测验 -> 测试结果，退出回到首页
                val i = quizFlags.indexOfFirst { it.first.value }
                // indexOfFirst picks the lowest index when several flags are true. The quiz gets
                // that quiz's level and plan name, "" for learned words.
                VocabularyQuizFlow(context, authViewModel, quizLevels[i], quizFlags[i].second.value) {
                    // Closing clears only this quiz's flag and resets the drawer to MAIN_MENU.
                    quizFlags[i].first.value = false
                    drawerLevel.value = DrawerLevel.MAIN_MENU
                }
            } else {
                // onArticleClick writes "" to _readingCategory directly, so the detail is not
                // treated as a magazine article, and sets readingFromHome so back returns here.
                // onMagazineClick opens the issue and shows its article list. The trailing lambda
                // opens the drawer.
                MainContent(
                    context, articleViewModel, authViewModel,
                    onEnterSpeechDebug = { showSpeechDebug.value = true },
                    onStartLearnNew = { homeSessionIsNew.value = true },
                    onStartReview = { homeSessionIsNew.value = false },
                    onEnterLearningPlan = { showLearningPlan.value = true },
                    onEnterReviewProgress = { reviewProgressPlan.value = it },
                    onEnterStarMapForPlan = {
                        starMapPlan.value = it
                        showStarMapVisualization.value = true
                    },
                    onArticleClick = {
                        articleViewModel._readingCategory.value = ""
                        selectedArticle.value = it
                        readingFromHome.value = true
                        showArticleDetail.value = true
                        showArticleList.value = true
                        drawerLevel.value = DrawerLevel.READING_DETAIL
                    },
                    onMagazineClick = {
                        articleViewModel.openMagazineIssue(it)
                        showArticleDetail.value = false
                        showArticleList.value = true
                        drawerLevel.value = DrawerLevel.READING_LIST
                    }
                ) { scope.launch { openDrawer(drawerState) } }
            }
            // Drawn after the screen in the same Box, so snackbars sit above it at the bottom
            // centre.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
            // 计划完成动画：某计划词表里的词已全部学过（服务器的已学数达到词表总数），且还没播放过
            val planProgress by authViewModel.planProgress.collectAsState()
            // Serves only as a key: incrementing it after an animation restarts produceState, so
            // the next completed plan still unplayed can be found.
            val animationsPlayed = remember { mutableIntStateOf(0) }
            // Starts at null and recomputes whenever plans, planProgress or the counter change.
            val completedPlan by produceState<PlanInfo?>(null, plans, planProgress, animationsPlayed.intValue) {
                // A plan is chosen when it has a serverId, a learned count above zero, an unplayed
                // animation, and a word-list total in 1..learned. For example, a total of 3000
                // with 3000 learned is chosen, 2999 learned is not, and a total of 0 never is.
                value = plans.firstOrNull { plan ->
                    val id = plan.serverId ?: return@firstOrNull false
                    // Plans with no progress entry count as 0 learned and are skipped.
                    val learned = planProgress[id]?.first ?: 0
                    learned > 0 && !authViewModel.isAnimationPlayed(id) &&
                        FileHelper.calculateProgress(context, plan.planName, plan.category, plan.selectedPlan).second in 1..learned
                }
            }
            // serverId is non-null because the selection skipped plans without one. Marking the
            // plan played before bumping the counter keeps the recomputation from picking the same
            // plan again.
            completedPlan?.let { plan ->
                PlanCompletionAnimationOverlay(plan, onAnimationFinished = {
                    authViewModel.markAnimationAsPlayed(plan.serverId!!)
                    animationsPlayed.intValue++
                })
            }
        }
    }
    // 作答中途退出：先确认，确认后回到试卷列表并提示
    if (askExitTest.value) {
        // Drawn outside the drawer, so it covers both drawer and content. Confirm clears
        // examTestFile, and because drawerLevel is still on the open exam's list level, that list
        // appears, followed by a snackbar.
        AlertDialog(
            onDismissRequest = { askExitTest.value = false },
            title = { Text("退出测试？") },
            text = { Text("本次作答不会保存。") },
            confirmButton = {
                TextButton(onClick = {
                    askExitTest.value = false
                    examTestFile.value = null
                    scope.launch { showTestExitedSnackbar(snackbarHostState) }
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { askExitTest.value = false }) { Text("继续作答") } }
        )
    }
}

/**
 * 登录后的主界面：首页。onOpenDrawer 打开侧边抽屉（抽屉由外层提供），onEnterLearningPlan（计划卡片的齿轮）打开创建学习计划。
 */
@Composable
fun MainContent(
    context: Context,
    articleViewModel: ArticleViewModel,
    authViewModel: AuthViewModel,
    onStartLearnNew: (PlanInfo) -> Unit,
    onStartReview: (PlanInfo) -> Unit,
    onEnterLearningPlan: () -> Unit,
    onEnterReviewProgress: (PlanInfo) -> Unit = {},
    onEnterStarMapForPlan: (PlanInfo) -> Unit = {},
    onArticleClick: (ArticleSnippet) -> Unit = {},
    onMagazineClick: (MagazineIssue) -> Unit = {},
    onEnterSpeechDebug: () -> Unit = {},
    onOpenDrawer: () -> Unit
) {
    // 首页铃铛（搜索栏“通知”）打开通知列表
    var showNotifications by remember { mutableStateOf(false) }
    // showNotifications lives in MainContent, so notifications close whenever MainContent leaves
    // composition, for example when another screen takes over.
    if (showNotifications) {
        NotificationScreen(authViewModel, onBack = { showNotifications = false })
        // The early return skips HomeScreen entirely while notifications show.
        return
    }
    // viewModel() supplies HomeScreen's view model from the current owner; only the notification
    // callback is handled here, and the others come from the host.
    HomeScreen(
        context = context,
        viewModel = viewModel(),
        articleViewModel = articleViewModel,
        authViewModel = authViewModel,
        onStartLearnNew = onStartLearnNew,
        onStartReview = onStartReview,
        onEnterLearningPlan = onEnterLearningPlan,
        onEnterReadingScreen = {},
        onArticleClick = onArticleClick,
        onMagazineClick = onMagazineClick,
        onEnterNotification = { showNotifications = true },
        onEnterRecitationScreen = {},
        onEnterReviewProgress = onEnterReviewProgress,
        onEnterStarMapForPlan = onEnterStarMapForPlan,
        onEnterSpeechDebug = onEnterSpeechDebug,
        onEnterAnimationTest = {},
        onOpenDrawer = onOpenDrawer
    )
}
