/*
 * Renders a static about page: a title bar with a back button, a centred scrollable card of label
 * and value pairs built by InfoRow, a footer line, and a privacy policy dialog opened on demand.
 * The screen never leaves by itself; both the system back gesture and the top-left button call the
 * caller's onBack. Its only local state is a remembered boolean. The card's privacy entry sets it,
 * and the dialog's close callback clears it.
 */
package com.evvotor.learnielts.ui.screen

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.ui.component.PrivacyPolicyDialog
import com.evvotor.learnielts.ui.theme.CandyBlue
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.ui.theme.SavanaText

/**
 * The caller must handle onBack, for example by popping navigation. If onBack does nothing, both
 * back routes leave the user on this screen.
 */
@Composable
fun AboutAppScreen(
    onBack: () -> Unit,
) {
    // Registered without an enabled flag, so while this screen is composed the system back goes to
    // onBack instead of the default activity handling.
    BackHandler(onBack = onBack)
    // Uses remember rather than rememberSaveable, so the flag survives recomposition but resets to
    // false after a configuration change, closing the dialog.
    var showPrivacy by remember { mutableStateOf(false) }

    // The Box paints the background colour and holds two children: the page column and, when the
    // flag is set, the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SavanaBackground),
    ) {
        // Arrangement.Top keeps the title row at the top. The weighted middle column takes the
        // leftover height, which pushes the footer down, and the 30dp bottom padding keeps the
        // footer off the edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // 页面标题行
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Calls the same onBack as BackHandler, so the button and the system back behave
                // identically.
                IconButton(onClick = onBack) {
                    // contentDescription is the label a screen reader announces for this icon-only
                    // button.
                    Icon(
                        imageVector = Icons.Rounded.ArrowBack,
                        contentDescription = "返回",
                        tint = SavanaText,
                    )
                }
                // This spacer and the one after the title get equal shares of the leftover row
                // width, so the title sits midway between them.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "关于 App",
                    style = MaterialTheme.typography.headlineSmall.copy(
                        color = SavanaText,
                        fontWeight = FontWeight.Bold,
                    ),
                )
                Spacer(modifier = Modifier.weight(1f))
                // 填补返回按钮占据的宽度，保持标题居中
                Spacer(modifier = Modifier.size(48.dp))
            }

            // App 信息卡片（垂直居中显示）
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The parent column's weight gives it a bounded height, so verticalScroll works: a
                // short card is centred vertically, and a tall card scrolls. Here padding placed
                // before background acts as an outer margin, while padding placed after it pads
                // inside the white card.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 30.dp)
                        .fillMaxWidth()
                        .background(Color.White.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // 软件名称
                    InfoRow(title = "软件名称", value = "Savana背单词听力阅读软件")

                    // spacedBy(16dp) on the card also applies to the dividers, so each one has a
                    // 16dp gap above and below it.
                    Divider(color = SavanaText.copy(alpha = 0.1f))

                    // 版本号
                    InfoRow(title = "版本", value = "v1.0.2")

                    Divider(color = SavanaText.copy(alpha = 0.1f))

                    // 备案号
                    InfoRow(title = "App 备案号", value = "苏ICP备2025202337号-2A")

                    Divider(color = SavanaText.copy(alpha = 0.1f))

                    // 增值电信业务经营许可证
                    InfoRow(title = "增值电信业务经营许可证", value = "苏B2-20253624")

                    // This divider separates the last information row from the privacy entry below
                    // it.
                    Divider(color = SavanaText.copy(alpha = 0.1f))

                    // 隐私政策 (Clickable)
                    Column(
                        modifier = Modifier
                            .clickable { showPrivacy = true }
                            .padding(vertical = 4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The clickable comes before the padding, so the 4dp vertical padding is
                        // part of the tap area. A tap sets showPrivacy to true, and the next
                        // recomposition shows the dialog.
                        Text(
                            text = "隐私政策",
                            style = MaterialTheme.typography.titleSmall.copy(
                                color = SavanaText.copy(alpha = 0.7f),
                            ),
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        // Copies InfoRow's value style but uses CandyBlue, so the entry lines up
                        // with the other rows yet reads as a link.
                        Text(
                            text = "点击查看",
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = CandyBlue,
                                fontWeight = FontWeight.Medium,
                            ),
                        )
                    }
                }
            }

            // 版权信息
            Text(
                text = "Copyright © 2026 示例软件工作室. All rights reserved.",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = SavanaText.copy(alpha = 0.6f),
                ),
            )
        }

        // 对话框
        if (showPrivacy) {
            // View-only: no consent is recorded here; close, back or an outside tap clears
            // showPrivacy.
            PrivacyPolicyDialog(
                isMandatory = false,
                onAgree = { },
                onReject = { },
                onClose = { showPrivacy = false }
            )
        }
    }
}

/**
 * 信息行组件 - Column 垂直布局
 */
@Composable
private fun InfoRow(
    title: String,
    value: String,
) {
    // Has no width modifier, so it is as wide as its longest text, and the card's
    // CenterHorizontally centres it. TextAlign.Center on the value only has an effect when the
    // value wraps onto several lines.
    Column(
        modifier = Modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // 栏目名称
        Text(
            text = title,
            style = MaterialTheme.typography.titleSmall.copy(
                color = SavanaText.copy(alpha = 0.7f),
            ),
        )

        // 实际大内容
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge.copy(
                color = SavanaText,
                fontWeight = FontWeight.Medium,
            ),
            textAlign = TextAlign.Center,
        )
    }
}
