/*
 * Runs a Compose spelling quiz in which each question pair supplies an English word and a Chinese
 * definition; the definition is shown and the learner types the word. ChineseToEnglishTest keeps
 * the quiz state in remembered Compose state: index, input text, feedback flag, correctness and
 * whether the definition is expanded. Both the bottom button and the keyboard Done action pass
 * that state, with setter lambdas, to submitAnswer. submitAnswer checks the trimmed input, appends
 * a Quad to the shared results list, shows feedback and shakes the card on a miss, then after a
 * pause clears the state and advances the index. Once the index passes the last question, the
 * screen calls onFinish with a copy of the results and the "chinese_spell" ID, and draws nothing
 * else.
 */
package com.evvotor.learnielts.ui.screen

import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvotor.learnielts.ui.theme.candyGreen
import com.evvotor.learnielts.ui.theme.candyPink
import com.evvotor.learnielts.ui.theme.savanaCardBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Questions are read by index as (word, definition) pairs. An empty list makes the finish branch
 * run on the first composition, so onFinish receives an empty result list.
 */
@Composable
fun ChineseToEnglishTest(
    questions: List<Pair<String, String>>, // List<English, Chinese Definition>
    onFinish: (List<Quad>, String) -> Unit, // Result List<Quad>, and Quiz ID ("chinese_spell")
    onBack: () -> Unit // 返回回调
) {
    // 状态定义
    var currentIndex by remember { mutableIntStateOf(0) }
    // Holds the raw text as typed. Trimming happens only inside submitAnswer, so the text field
    // and the clear button see the untrimmed value.
    var userInput by remember { mutableStateOf("") } // 用户输入的英文
    // A snapshot state list that lives for the whole quiz. submitAnswer appends one entry per
    // accepted submission, so after a full run it holds one entry per question, in question order.
    val results = remember { mutableStateListOf<Quad>() }
    // While this is true, the field ignores edits, the clear button and bottom button are hidden,
    // and submitAnswer does nothing. This keeps one question from being scored twice during the
    // feedback pause.
    var showFeedback by remember { mutableStateOf(false) } // 是否显示反馈界面
    var isCorrect by remember { mutableStateOf(false) } // 输入是否正确
    // submitAnswer resets this to false before advancing, so every new definition starts collapsed
    // at four lines.
    var isDefinitionExpanded by remember { mutableStateOf(false) } // 中文释义是否展开
    // Horizontal offset of the question card, in dp. Only submitAnswer animates it, on wrong
    // answers, and it always settles back at 0.
    val shakeOffset = remember { Animatable(0f) }
    // submitAnswer launches its feedback-and-advance coroutine in this composition-bound scope, so
    // leaving the screen cancels a pending advance.
    val coroutineScope = rememberCoroutineScope()
    // Attached to the BasicTextField below. The focus effect uses it to open the field for each
    // new question.
    val focusRequester = remember { FocusRequester() }
    // Shared with the background clickable, which has indication set to null, so tapping empty
    // space hides the keyboard with no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // 返回按钮处理
    BackHandler { onBack() }

    // --- 自动聚焦逻辑 (副作用块) ---
    LaunchedEffect(currentIndex, showFeedback) {
        // The effect is keyed on both currentIndex and showFeedback, so it restarts when feedback
        // ends or the index moves. It focuses only while the current question can still be
        // answered.
        if (!showFeedback && currentIndex < questions.size) {
            delay(500) // 延迟聚焦，等待动画
            // Any exception from requestFocus is swallowed. A failed attempt only means the
            // keyboard does not open by itself.
            try { focusRequester.requestFocus() } catch (e: Exception) { }
        }
    }

    // --- 测试完成处理 ---
    if (currentIndex >= questions.size) {
        // 使用 LaunchedEffect 在完成时调用一次回调
        LaunchedEffect(Unit) {
            // Keyed on Unit, so later recompositions of this finished state do not call onFinish
            // again. toList hands over a separate list rather than the live state list.
            Log.d("调试", "Test finished, calling central handler.")
            // 将结果和固定的测试 ID 传递回去
            onFinish(results.toList(), "chinese_spell") // <-- 使用 "chinese_spell" ID
        }
        // Returning here prevents questions[currentIndex] below from being read out of range once
        // the index equals the list size.
        return // 函数在此结束
    }

    // --- 当前数据 ---
    val (currentWord, currentChinese) = questions[currentIndex] // 英文单词, 中文释义

    // --- 界面渲染 ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(savanaBackground)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {
                    keyboardController?.hide()
                }
            )
    ) {
    // The vertical layout is a header, then progress, then a scrollable body weighted to fill the
    // leftover height, then the bottom button.
    Column(modifier = Modifier.fillMaxSize()) {

        // --- 顶部导航栏 ---
        val titleTextStyle = MaterialTheme.typography.titleMedium.copy(
            color = savanaText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold)
        // The header places the back button at the start and the title centered over the full
        // width.
        Box(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 8.dp, top = 16.dp, end = 16.dp, bottom = 8.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {  }
            Text(text = "拼写填词", modifier = Modifier.align(Alignment.Center), style = titleTextStyle)
        }

        // --- 进度条区域 ---
        val progress =
            (currentIndex + 1).toFloat() / questions.size.toFloat() // 进度百分比
        // Progress counts the current question as reached. With 10 questions, index 0 gives 1/10 =
        // 0.1 and index 9 gives 1.0. The size is never zero here, because the finish branch has
        // already returned in that case.
        val progressColor = candyGreen // 定义进度条颜色
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 10.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(CircleShape)
                    .background(Color.Gray.copy(alpha = 0.2f))
            ) { // 进度条背景
                // fillMaxWidth(progress) sizes the foreground to that fraction of the gray track.
                // It is filled with a horizontal gradient from a fixed color to progressColor.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progress)
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(
                            brush = Brush.horizontalGradient(
                                listOf(
                                    Color(0xFF95E1D3),
                                    progressColor
                                )
                            )
                        )
                ) // 进度条前景
            }
            Spacer(Modifier.height(8.dp))
            // The counter is 1-based, matching the progress fraction: index 2 of 10 shows "题目 3 /
            // 10".
            Text( // 显示当前进度文字
                text = "题目 ${currentIndex + 1} / ${questions.size}",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = savanaSecondaryText,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // --- 主内容滚动区域 ---
        Column(
            modifier = Modifier
                .weight(1f) // 占据剩余空间
                .verticalScroll(rememberScrollState()) // 启用滚动
                .padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally // 水平居中子元素
        ) {
            Spacer(Modifier.height(10.dp)) // 顶部间隔

            // --- 题目区域 (显示中文释义) ---
            val cornerRadius = 24.dp
            val shape = RoundedCornerShape(cornerRadius) // 圆角形状
            val cardBackgroundColor = savanaCardBackground // 卡片背景色
            val cardElevation = CardDefaults.cardElevation(defaultElevation = 8.dp) // 卡片阴影
            val shadowColor = savanaText.copy(alpha = 0.1f) // 阴影颜色
            val textColor = savanaText // 文字颜色

            // The offset reads shakeOffset.value during composition, so every animation frame
            // recomposes and moves the card sideways. A tap anywhere on the card toggles the
            // definition between collapsed and expanded.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset(x = shakeOffset.value.dp)
                    .shadow(15.dp, shape, spotColor = shadowColor) // 应用阴影
                    .clickable { isDefinitionExpanded = !isDefinitionExpanded }, // 点击展开/收起
                shape = shape,
                colors = CardDefaults.cardColors(containerColor = cardBackgroundColor),
                elevation = cardElevation
            ) {
                Column(modifier = Modifier.padding(24.dp)) { // 内部内容
                    Text( // 题目提示
                        text = "请拼写出对应的单词",
                        color = savanaSecondaryText,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Spacer(Modifier.height(12.dp))
                    // Long definitions are cut to four lines until expanded; expanded allows
                    // unlimited lines.
                    Text( // 显示中文释义
                        text = currentChinese,
                        style = TextStyle(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = textColor
                        ),
                        maxLines = if (isDefinitionExpanded) Int.MAX_VALUE else 4, // 动态行数
                        lineHeight = 32.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    // The indicator row is drawn for every question, even when the definition
                    // already fits in four lines.
                    Row( // 展开/收起指示器
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = if (isDefinitionExpanded) "收起释义" else "展开完整释义",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                            color = candyBlue // 指示器颜色
                        )
                        Icon(
                            imageVector = if (isDefinitionExpanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = candyBlue
                        )
                    }
                } // End Column in Card
            } // End Card

            Spacer(Modifier.height(24.dp)) // 题目与输入框间隔

            // --- 输入区域 (输入英文) ---
            Column(modifier = Modifier.fillMaxWidth()) {
                Text( // 输入框标签
                    text = "输入英文单词",
                    modifier = Modifier.padding(start = 4.dp, bottom = 8.dp),
                    color = savanaSecondaryText,
                    style = MaterialTheme.typography.labelLarge
                )

                // 动态边框颜色
                val borderColor = when { showFeedback && isCorrect -> candyGreen; showFeedback && !isCorrect -> candyPink; else -> candyBlue.copy(alpha = 0.5f) }

                // The border color above is green after a correct answer, pink after a wrong one,
                // and half-transparent blue while typing. Done runs the same submitAnswer call as
                // the bottom button, so blank input on Done is also ignored.
                BasicTextField(
                    value = userInput,
                    onValueChange = { if (!showFeedback) userInput = it }, // 反馈时禁止输入
                    textStyle = TextStyle(color = savanaText, fontSize = 20.sp, fontWeight = FontWeight.Medium),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    // 确认提交调用 submitAnswer
                    keyboardActions = KeyboardActions(onDone = {
                        submitAnswer(currentWord, results, currentChinese, coroutineScope, userInput, showFeedback, { userInput = it }, { showFeedback = it }, { isCorrect = it }, keyboardController, shakeOffset, { isDefinitionExpanded = it }, currentIndex, { currentIndex = it })
                    }),
                    singleLine = true, // 单行输入
                    cursorBrush = SolidColor(candyBlue), // 光标颜色
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusRequester), // 应用 FocusRequester
                    decorationBox = { innerTextField -> // 装饰 TextField
                        Row(
                            modifier = Modifier
                                .shadow(5.dp, RoundedCornerShape(16.dp), spotColor = Color.Black.copy(alpha = 0.05f)) // 输入框阴影
                                .background(Color.White, RoundedCornerShape(16.dp)) // 输入框背景和圆角
                                .border(2.dp, borderColor, RoundedCornerShape(16.dp)) // 输入框边框 (动态颜色)
                                .padding(16.dp), // 内边距
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The placeholder and the inner text field share this Box, so the
                            // placeholder sits under the cursor until the first character is
                            // typed.
                            Box(modifier = Modifier.weight(1f)) { // 文本区域权重
                                if (userInput.isEmpty()) { // 显示占位符
                                    Text(
                                        "Type here...", // 占位符文本
                                        color = Color.LightGray,
                                        fontSize = 20.sp
                                    )
                                }
                                innerTextField() // 输入框本身
                            }
                            // The clear control appears only when there is text and no feedback is
                            // showing, matching the rule that edits are blocked during feedback.
                            if (userInput.isNotEmpty() && !showFeedback) { // 显示清除按钮 (非反馈时)
                                IconButton(
                                    onClick = { userInput = "" },
                                    modifier = Modifier.size(20.dp)
                                ) { }
                            }
                        }
                    } // End decorationBox
                ) // End BasicTextField
            } // End Input Column

            Spacer(Modifier.height(20.dp)) // 输入框与反馈区间隔

            // --- 即时反馈区域 (显示单词正确拼写) ---
            AnimatedVisibility(visible = showFeedback, enter = fadeIn() + expandVertically(), exit = fadeOut() + shrinkVertically()) {
                // This one color drives the icon background, the icon tint and the result text, so
                // all three switch together between green and pink.
                val feedbackResultColor = if (isCorrect) candyGreen else candyPink // 反馈颜色 (绿/粉)

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(10.dp, RoundedCornerShape(20.dp), spotColor = Color.Black.copy(alpha = 0.05f))
                        .background(Color.White, RoundedCornerShape(20.dp))
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 结果图标 (轻提示)
                    Box(
                        modifier = Modifier
                            .size(80.dp)
                            .background(feedbackResultColor.copy(alpha = 0.1f), CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            // 使用 Check 或 Close 图标
                            imageVector = if (isCorrect) Icons.Default.Check else Icons.Default.Close,
                            contentDescription = null,
                            modifier = Modifier.size(40.dp),
                            tint = feedbackResultColor // 图标颜色 (绿/粉)
                        )
                    }
                    Spacer(Modifier.height(16.dp)) // 图标与文字间隔

                    // 反馈文字 ("拼写正确!" / "拼写错误")
                    Text(
                        text = if (isCorrect) "拼写正确!" else "拼写错误", // 反馈文本
                        style = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold, color = feedbackResultColor)
                    )

                    // --- 根据对错显示不同内容 ---
                    if (!isCorrect) { // 如果拼写错误
                        // Only wrong answers show the stored word, because a correct answer
                        // already equals it when case is ignored.
                        Spacer(Modifier.height(8.dp)) // 文字与正确拼写间隔
                        Text( "正确拼写:", color = savanaSecondaryText, style = MaterialTheme.typography.bodySmall) // 标签
                        Text(
                            text = currentWord, // 显示正确单词
                            style = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, color = savanaText) // 单词样式
                        )
                    }
                } // End Feedback Column
            } // End AnimatedVisibility

            // Trailing space at the bottom lets the feedback card scroll fully into view above the
            // bottom button area.
            Spacer(Modifier.height(40.dp)) // 底部空间, 确保反馈显示时可滚动
        } // End Main Scrollable Column

        // --- 底部确认按钮 ---
        // 在反馈框显示时隐藏底部按钮
            if (!showFeedback) {
                // The button exists only while no feedback is shown. It leaves the layout when
                // feedback appears and returns when submitAnswer clears the flag.
                val buttonCornerRadius = 16.dp

                // isNotBlank matches the guard in submitAnswer, so input made only of spaces keeps
                // the button disabled.
                val buttonEnabled = userInput.isNotBlank() // 是否启用按钮 (输入非空)
                val buttonShadowColor = candyBlue.copy(alpha = 0.3f) // 按钮阴影

                val buttonModifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp) // 外边距
                    .height(56.dp)  // 按钮高度
                    .shadow(
                        elevation = if (buttonEnabled) 8.dp else 0.dp, // 启用时显示阴影
                        shape = RoundedCornerShape(buttonCornerRadius),
                        spotColor = buttonShadowColor
                    )

                // The click passes the current state values plus a setter for each changed field,
                // so submitAnswer can update this composable's state without owning it.
                Button(
                    onClick = { submitAnswer(currentWord, results, currentChinese, coroutineScope, userInput, showFeedback, { userInput = it }, { showFeedback = it }, { isCorrect = it }, keyboardController, shakeOffset, { isDefinitionExpanded = it }, currentIndex, { currentIndex = it }) }, // 提交答案逻辑
                    enabled = buttonEnabled,
                    modifier = buttonModifier,
                    shape = RoundedCornerShape(buttonCornerRadius), // 按钮形状
                    colors = ButtonDefaults.buttonColors(
                        containerColor = candyBlue,
                        contentColor = Color.White,
                        disabledContainerColor = Color.Gray.copy(alpha = 0.4f) // 禁用颜色
                    )
                ) {

                }
            }
    }
    }
}

// --- 辅助函数: 提交答案逻辑 ---
private fun submitAnswer(
    currentWord: String, // 正确的单词
    results: MutableList<Quad>, // 结果列表
    currentChineseDefinition: String, // 当前题目的中文释义
    coroutineScope: CoroutineScope,
    userInput: String, // 用户当前输入
    showFeedback: Boolean, // 是否正在显示反馈
    setUserInput: (String) -> Unit, // 设置用户输入的函数
    setShowFeedback: (Boolean) -> Unit, // 设置显示反馈的函数
    setIsCorrect: (Boolean) -> Unit,    // 设置答案对错的函数
    keyboardController: SoftwareKeyboardController?, // 键盘控制器
    shakeOffset: Animatable<Float, AnimationVector1D>, // 抖动动画参数
    setIsDefinitionExpanded: (Boolean) -> Unit, // 设置释义展开状态的函数
    currentIndex: Int, // 当前题号
    setCurrentIndex: (Int) -> Unit // 设置当前题号的函数
) {
    // 确保有输入且未处于反馈状态
    if (userInput.isNotBlank() && !showFeedback) {
        // The trimmed text is both compared and stored. For example, "  Apple " against "apple"
        // trims to "Apple", matches when case is ignored, and is recorded as "Apple" with correct
        // = true.
        val trimmedAnswer = userInput.trim() // 清理用户输入

        // 比较用户输入的英文是否等于正确的英文单词
        val correct = trimmedAnswer.equals(currentWord, ignoreCase = true) // 忽略大小写

        // 更新状态以显示反馈
        setIsCorrect(correct)
        // The flags are set before the coroutine starts, so the next composition already shows
        // feedback and locks the field while the shake and pause run.
        setShowFeedback(true)

        // 存储结果
        results.add(Quad(currentWord, currentChineseDefinition, trimmedAnswer, correct));
    // 执行副作用 (震动, 延迟)
        coroutineScope.launch {
            // The keyboard is hidden first, so it does not cover the feedback card during the
            // pause.
            keyboardController?.hide() // 隐藏键盘
            if (!correct) { // 错误时震动
                // Each of the three cycles tweens to +10 and then -10 over 50 ms each, about 300
                // ms in all. The calls suspend one after another, and a final default animation
                // returns the card to 0.
                repeat(3) { shakeOffset.animateTo(10f, tween(50)); shakeOffset.animateTo(-10f, tween(50)) }
                shakeOffset.animateTo(0f)
            }
            // The 1500 ms pause starts after any shake, so a wrong answer stays on screen longer
            // than a correct one.
            delay(1500) // 延迟让用户看清反馈

            // 重置状态并进入下一题
            setShowFeedback(false)
            // Clearing the input together with hiding feedback means the next question opens with
            // an empty, editable field.
            setUserInput("")
            setIsDefinitionExpanded(false) // 重置释义展开状态
            // This uses the index captured when the answer was submitted. After the last question
            // it becomes questions.size, which sends ChineseToEnglishTest into its finish branch
            // and calls onFinish.
            setCurrentIndex(currentIndex + 1)
        }
    }
}
