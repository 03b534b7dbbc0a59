/*
 * Shows a policy dialog in Jetpack Compose: a title, a long scrollable body of fixed text, a
 * tappable contact link that opens an email app chooser, and a footer whose buttons depend on
 * isMandatory. When isMandatory is true, back press, outside taps and dismiss requests are all
 * ignored, so the user can leave only through onReject or onAgree. Otherwise every dismissal and
 * the single close button call onClose. The dialog never hides itself; the caller owns the
 * visibility state and reacts to whichever callback fires. Four small internal composables give
 * the body text its heading levels.
 */
package com.evvotor.learnielts.ui.component

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Which callbacks can fire depends on the mode: onAgree and onReject are reachable only when
 * isMandatory is true, and onClose only when it is false.
 */
@Composable
fun PrivacyPolicyDialog(
    isMandatory: Boolean,
    onAgree: () -> Unit,
    onReject: () -> Unit,
    onClose: () -> Unit,
) {
    // Read here during composition because the click handler below runs later, outside
    // composition, where LocalContext cannot be read; it is used both to start the chooser and to
    // show the Toast.
    val context = LocalContext.current
    // Remembered so the scroll position survives recomposition, for example when parent state
    // changes while the user is partway through the text.
    val scrollState = rememberScrollState()
    // The onDismissRequest guard and the two DialogProperties flags must agree; with isMandatory
    // true, any stray dismiss request is dropped as well. usePlatformDefaultWidth false lets the
    // Card's fractional size apply instead of the platform's default dialog width.
    Dialog(
        onDismissRequest = { if (!isMandatory) onClose() },
        properties = DialogProperties(
            dismissOnBackPress = !isMandatory,
            dismissOnClickOutside = !isMandatory,
            usePlatformDefaultWidth = false
        )
    ) {
        // The fractions are of the space the Dialog window provides, so on a 400dp-wide window the
        // card is 360dp wide.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f)
                .fillMaxHeight(0.85f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(8.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxSize()
            ) {
                // Mandatory mode shows a longer title that includes the app name, while the
                // non-mandatory mode shows only the short policy title.
                Text(
                    text = if (isMandatory) "Learn IELTS 隐私政策" else "隐私政策",
                    modifier = Modifier.padding(24.dp, 24.dp, 24.dp, 8.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    color = TextBlack
                )

                // weight(1f) gives this column all the height left after the title and the button
                // row, which keeps the buttons pinned at the bottom however long the text is.
                // Because padding comes before verticalScroll, the horizontal padding sits outside
                // the scrolling viewport.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 24.dp)
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.Top
                ) {
                    // The content is made of hard-coded strings, and the helper chosen for each
                    // one sets its visual level: header, numbered section, sub-item or body
                    // paragraph. The 12dp spacers separate the sections.
                    PolicyHeader("Learn IELTS / 香蕉雅思")
                    PolicyBody("最后更新日期：2026年1月\n\n欢迎使用 Learn IELTS（以下简称“本应用”）。您的隐私对我们至关重要。本协议旨在向您说明我们如何收集、使用及保护您的个人信息。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("一、我们不收集您的个人识别信息")
                    // PolicyBody renders the string as-is, so "\n" produces the line breaks and
                    // the bullet characters are plain text rather than list layout.
                    PolicyBody("本应用的核心功能（背单词、星球学习、数据存储）均遵循“本地优先”原则。\n• 我们不需要您注册账号。\n• 我们不通过服务器收集您的姓名、手机号、邮箱或身份证号。\n• 您的学习数据（包括已学单词、复习进度、学习计时）仅存储在您的设备本地（SQLite 数据库）。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("二、非个人信息（仅用于改进体验）")
                    PolicyBody("在使用本应用时，我们可能会自动收集以下非个人信息以进行性能优化或错误修复：\n• 设备信息：设备品牌、型号、操作系统版本。\n• 应用信息：应用版本号、运行崩溃日志。\n这些信息不包含任何可以识别特定个人身份的信息。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("三、第三方服务")
                    PolicyBody("为了支持核心功能，本应用可能会集成以下第三方服务：")
                    PolicySubTitle("1. AI 车厢（AI 教练）")
                    PolicyBody("• 功能：提供 AI 对话练习服务。\n• 数据处理：当您在对话框输入内容时，这些文本信息**仅在本次对话中**传输至第三方大模型接口（如智谱 AI、字节跳动豆包、阿里云通义千问等）以生成回复。\n• 隐私声明：我们不会将您的聊天记录与您的身份关联，也不会存储这些内容。请勿在聊天中输入您的身份证号、银行卡密码等敏感信息。")
                    PolicySubTitle("2. 网络服务")
                    PolicyBody("• 功能：连接云端获取词典数据、播放双语有声书。\n• 数据处理：这些服务可能会记录您的 IP 地址以建立网络连接。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("四、数据存储与安全")
                    PolicyBody("• 存储位置：所有个人学习数据均存储在您的 Android 设备上。\n• 数据安全：我们建议您定期在“设置”中使用“备份至云间计划”功能，将数据导出至您自己的 WebDAV 空间（如坚果云）以防丢失。\n• 卸载风险：如果您卸载应用，除非您进行了备份，否则应用内的所有数据将被永久删除，我们无法为您恢复。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("五、权限说明")
                    PolicyBody("本应用可能申请以下权限以提供功能支持：")
                    // PolicySubTitle is used here for whole bullet sentences, so these lines get
                    // bold 14sp text instead of the body style.
                    PolicySubTitle("• 网络权限（INTERNET）：用于连接 AI 教练服务及同步词典数据。")
                    PolicySubTitle("• 后台运行/前台服务：用于在您使用“深度迷雾”等专注模式时，防止应用被系统意外回收。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("六、协议的变更")
                    PolicyBody("如果我们对本隐私政策进行重大更新，我们将在应用内通过弹窗提示您阅读并同意。")
                    Spacer(modifier = Modifier.height(12.dp))
                    PolicySectionTitle("七、联系我们")
                    PolicyBody("如果您对本隐私政策有任何疑问，或遇到数据同步问题，欢迎通过以下邮箱联系我们：")
                    Row (
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "feedback@mail.example",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = PrimaryBlue,
                                textDecoration = TextDecoration.Underline
                            ),
                            modifier = Modifier.clickable {
                                // ACTION_SEND with the message/rfc822 type limits the chooser to
                                // apps that declare that MIME type. EXTRA_EMAIL takes an array
                                // even when there is only one recipient.
                                try {
                                    val intent = Intent(Intent.ACTION_SEND).apply {
                                        type = "message/rfc822"
                                        putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                                        putExtra(Intent.EXTRA_SUBJECT, "Learn IELTS - 用户反馈")
                                    }
                                    // startActivity throws when nothing can handle the intent. The
                                    // catch below turns that failure, and any other exception,
                                    // into a short Toast instead of a crash.
                                    context.startActivity(Intent.createChooser(intent, "选择邮箱应用"))
                                } catch (e: Exception) {
                                    Toast.makeText(context, "未安装邮箱应用", Toast.LENGTH_SHORT).show()
                                }
                            }
                        )
                    }
                    // The 24dp spacer stops the last line from sitting flush against the button
                    // row when the text is scrolled to the end.
                    Spacer(modifier = Modifier.height(24.dp))
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two buttons split the row equally through weight(1f). The 12dp start
                    // padding on the second button lies inside its weighted share, so it makes
                    // that button narrower instead of shifting it.
                    if (isMandatory) {
                        Button(
                            onClick = onReject,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color.Gray.copy(alpha = 0.5f),
                                contentColor = Color.White
                            ),
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("不同意")
                        }
                        Button(
                            onClick = onAgree,
                            colors = ButtonDefaults.buttonColors(containerColor = PrimaryBlue),
                            modifier = Modifier.weight(1f).padding(start = 12.dp)
                        ) {
                            Text("同意并开始")
                        }
                    } else {
                        // fillMaxWidth inside the 24dp-padded row makes this button as wide as the
                        // card minus 48dp.
                        Button(
                            onClick = onClose,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFEEEEEE),
                                contentColor = Color.Gray
                            ),
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("关闭", color = Color.Gray)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each of these helpers copies a MaterialTheme typography style but sets its own colour, size and
 * weight, so only the other attributes of that style, such as the font family, come from the
 * theme.
 */
@Composable
internal fun PolicyHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 8.dp),
        style = MaterialTheme.typography.titleMedium.copy(
            color = TextBlack,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
    )
}

/**
 * The top padding of 8dp adds to the 12dp spacer placed before each section, which leaves a 20dp
 * gap above each numbered title.
 */
@Composable
internal fun PolicySectionTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleMedium.copy(
            color = TextBlack,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * Uses its own fixed colour instead of the shared constants, and its bold 14sp text sits visually
 * between the section titles and the body paragraphs.
 */
@Composable
internal fun PolicySubTitle(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
        style = MaterialTheme.typography.bodyMedium.copy(
            color = Color(0xFF444444),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * A lineHeight of 22sp on 14sp text spaces out the multi-line paragraphs that are built with "\n".
 */
@Composable
internal fun PolicyBody(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 4.dp),
        style = MaterialTheme.typography.bodyMedium.copy(
            color = TextGray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 22.sp
        )
    )
}

/**
 * These colours are fixed and shared with PrivacyPolicyContent.kt, so the dialog ignores the
 * MaterialTheme colour scheme, including dark mode.
 */
internal val PrimaryBlue = Color(0xFF4A90E2)
/**
 * In this file TextBlack is used for the dialog title, the header and the section titles, and
 * TextGray only for body paragraphs.
 */
internal val TextBlack = Color(0xFF333333)
internal val TextGray = Color(0xFF666666)
