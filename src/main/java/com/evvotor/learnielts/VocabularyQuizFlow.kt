/*
 * Runs one vocabulary quiz round as a small state machine: while results is set it shows the
 * result screen, otherwise the branch for the quiz level shows a setup or picker screen until
 * questions (or, for listening, words) are chosen, and then the quiz itself. Finishing any quiz
 * goes through onFinish, which keeps the raw attempts for display and submits one verdict per word
 * through authViewModel. Retry clears only results and bumps round, so the same questions restart
 * with fresh quiz state. QuizSourceMenu is the drawer list that sets planKey, the drawer level and
 * the show flag before calling onOpen.
 */
package com.evvotor.learnielts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Quiz
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.model.TestResultForSubmission
import com.evvotor.learnielts.ui.component.CandyMenuItem
import com.evvotor.learnielts.ui.component.SectionTitle
import com.evvotor.learnielts.ui.screen.ChineseToEnglishSelect
import com.evvotor.learnielts.ui.screen.ChineseToEnglishSelectSetup
import com.evvotor.learnielts.ui.screen.ChineseToEnglishSetup
import com.evvotor.learnielts.ui.screen.ChineseToEnglishTest
import com.evvotor.learnielts.ui.screen.ListeningTestScreen
import com.evvotor.learnielts.ui.screen.ListeningTestSetupScreen
import com.evvotor.learnielts.ui.screen.MeaningToWordSelect
import com.evvotor.learnielts.ui.screen.MeaningToWordSelectSetup
import com.evvotor.learnielts.ui.screen.Quad
import com.evvotor.learnielts.ui.screen.TestResultScreen
import com.evvotor.learnielts.ui.screen.WordMeaningMatchScreen
import com.evvotor.learnielts.ui.screen.WordToMeaningSelect
import com.evvotor.learnielts.ui.screen.WordToMeaningSelectSetup
import com.evvotor.learnielts.ui.screen.common.DateWordPickerScreen
import com.evvotor.learnielts.ui.screen.common.WordPlanSource
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

/**
 * 单词测验一轮：选日期（各自的 Setup）-> 测验 -> 测试结果，交卷时提交结果。
 * quiz 为抽屉的 PLAN_(SELF_)… 层级；planKey 为计划名，空串为所有已学单词。
 */
@Composable
fun VocabularyQuizFlow(
    context: Context,
    authViewModel: AuthViewModel,
    quiz: DrawerLevel,
    planKey: String,
    onExit: () -> Unit
) {
    // One DictionaryViewModel from the enclosing ViewModel owner is shared by the setup screens
    // and the quizzes that look up definitions.
    val viewModel: DictionaryViewModel = viewModel()
    // An empty planKey selects every learned word; any other value is read as the name of a
    // scheduled plan.
    val source = if (planKey.isEmpty()) WordPlanSource.LEARNED_WORDS else WordPlanSource.SCHEDULED_PLAN
    // Setups receive null rather than "" for the learned-words case, so they get either a plan
    // name or null.
    val plan = planKey.ifEmpty { null }
    // 选出的题目（单词-释义）、听力填空的单词、交卷后的结果；round 在重试时加一，重新开始同一组题
    var questions by remember(quiz, planKey) { mutableStateOf<List<Pair<String, String>>?>(null) }
    // Filled only by the listening branch; the other branches use questions instead.
    var words by remember(quiz, planKey) { mutableStateOf<List<String>?>(null) }
    // Non-null means the round is over; it holds every attempt, not one entry per word.
    var results by remember(quiz, planKey) { mutableStateOf<List<Quad>?>(null) }
    // Not keyed on quiz or planKey, because its only job is to change value; after two retries it
    // is 2.
    var round by remember { mutableIntStateOf(0) }
    // The quiz screen supplies quizId. toSubmission groups the attempts by word and marks a word
    // correct if any attempt was right, so attempts ("apple", wrong) and ("apple", right) become
    // one entry, apple correct.
    val onFinish: (List<Quad>, String) -> Unit = { quads, quizId ->
        results = quads
        authViewModel.submitTestResults(quads.toSubmission(), quizId)
    }
    // Copied into a val because a delegated var cannot be smart-cast to non-null.
    val shown = results
    if (shown != null) {
        // Retry leaves questions and words set, so the setup is skipped and the same items are
        // asked again.
        TestResultScreen(shown, onBack = onExit, onRetry = {
            results = null
            round++
        })
        // Returning here keeps the quiz from being composed underneath the result screen.
        return
    }
    // Local snapshots allow smart casts in the branches below.
    val picked = questions
    val pickedWords = words
    // Changing round discards all state remembered inside this key, so the quiz restarts from its
    // first question instead of keeping old answers.
    key(round) {
        // A PLAN_ level and its PLAN_SELF_ twin share a branch because only source and plan differ
        // between them. Any level not listed falls through to the listening test, whose (word,
        // input, correct) triples are padded into Quads with an empty second field.
        when (quiz) {
            DrawerLevel.PLAN_WORD_MEANING_SELECT, DrawerLevel.PLAN_SELF_WORD_MEANING_SELECT ->
                if (picked == null) WordToMeaningSelectSetup(context, viewModel, source, plan, onExit) { questions = it }
                else WordToMeaningSelect(picked, viewModel, onFinish, onExit)
            // Same setup-then-quiz pattern as above, asking from meaning to word.
            DrawerLevel.PLAN_MEANING_SELECT, DrawerLevel.PLAN_SELF_MEANING_SELECT ->
                if (picked == null) MeaningToWordSelectSetup(context, viewModel, source, plan, onExit) { questions = it }
                else MeaningToWordSelect(picked, viewModel, onFinish, onExit)
            // Words without a usable simplified definition are dropped. For example, if three
            // words are picked and one has no definition, two shuffled pairs are used. If none
            // survive, questions stays null and the picker remains on screen.
            DrawerLevel.PLAN_WORD_MATCH, DrawerLevel.PLAN_SELF_WORD_MATCH ->
                // 词意匹配没有自己的 Setup：直接选日期，取每个词的精简中文释义
                if (picked == null) DateWordPickerScreen(
                    context = context,
                    title = "选择日期开始词意匹配",
                    multiSelect = true,
                    source = source,
                    planKey = plan,
                    onSubmit = { selected ->
                        val pairs = selected.mapNotNull { w ->
                            ChineseDefinitionExtractor.simplify(viewModel.getDefinition(w))?.takeIf { it.isNotBlank() }?.let { w to it }
                        }.shuffled()
                        if (pairs.isNotEmpty()) questions = pairs
                    },
                    onBack = onExit
                )
                else WordMeaningMatchScreen(picked, onFinish, onExit)
            // Only the PLAN_ level is routed here, so no SELF variant reaches this screen.
            DrawerLevel.PLAN_CHINESE_MENU_SELECT ->
                if (picked == null) ChineseToEnglishSelectSetup(context, viewModel, source, plan, onExit) { questions = it }
                else ChineseToEnglishSelect(picked, onFinish, onExit)
            // The spelling variant uses the same questions but a typed-answer test.
            DrawerLevel.PLAN_CHINESE_MENU_SPELL ->
                if (picked == null) ChineseToEnglishSetup(context, viewModel, source, plan, onExit) { questions = it }
                else ChineseToEnglishTest(picked, onFinish, onExit)
            else ->
                if (pickedWords == null) ListeningTestSetupScreen(context, source, plan, { words = it }, onExit)
                else ListeningTestScreen(context, pickedWords, viewModel, { triples, quizId ->
                    // 听力填空的结果是（单词，用户输入，是否正确）
                    onFinish(triples.map { (word, answer, right) -> Quad(word, "", answer, right) }, quizId)
                }, onExit)
        }
    }
}

/** 每个词一条：与 TestResultScreen 的计数相同，任一次答对即算对。 */
fun List<Quad>.toSubmission(): List<TestResultForSubmission> =
    groupBy { it.word }.map { (word, attempts) -> TestResultForSubmission(word, attempts.any { it.correct }) }

/**
 * 抽屉里某个测验的单词来源：已学单词（有 SELF 层级的测验切到 selfLevel）或某个计划；
 * 选中后记下计划名（空串为已学单词）并打开测验。
 */
@Composable
fun QuizSourceMenu(
    title: String,
    planLevel: DrawerLevel,
    selfLevel: DrawerLevel?,
    plans: List<PlanInfo>,
    drawerLevel: MutableState<DrawerLevel>,
    show: MutableState<Boolean>,
    planKey: MutableState<String>,
    onBack: () -> Unit,
    onOpen: () -> Unit
) {
    // The first entry uses key "" for all learned words, followed by one entry per plan whose name
    // is both key and label. A click writes planKey, show and drawerLevel before onOpen. selfLevel
    // is used only for the "" entry and only when it is non-null; otherwise planLevel opens with
    // planKey "".
    Column(
        modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The grey back item has no description line.
        CandyMenuItem(Icons.Default.ArrowBack, "返回上一级", Color(0xFF636E72), onBack)
        // Heading above the source choices.
        SectionTitle(title)
        (listOf("" to "已学单词") + plans.map { it.planName to it.planName }).forEach { (key, label) ->
            CandyMenuItem(
                icon = Icons.Default.Quiz,
                label = label,
                description = if (key.isEmpty()) "所有计划学过的单词" else "该计划学过的单词",
                accentColor = Color(0xFF6C5CE7),
                onClick = {
                    planKey.value = key
                    show.value = true
                    drawerLevel.value = if (key.isEmpty() && selfLevel != null) selfLevel else planLevel
                    onOpen()
                }
            )
        }
    }
}
