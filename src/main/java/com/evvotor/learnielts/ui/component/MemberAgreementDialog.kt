/*
 * Shows a modal membership-agreement dialog that asks the user to accept terms before a purchase
 * goes on: a fixed title, a scrollable body of agreement text, and a fixed footer with an agree
 * and a reject action. The body is assembled from four private helpers, each a Text with its own
 * style and padding, so spacing comes from their paddings plus explicit spacers. The dialog keeps
 * no result state of its own. It only reports the choice through onAgree or onReject, and back
 * press, outside taps and the reject button all go to onReject.
 */
package com.evvotor.learnielts.ui.component

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties


/**
 * The caller decides visibility: the dialog stays on screen while this is composed, so each
 * callback should lead the caller to stop composing it, or it remains open.
 */
@Composable
fun MemberAgreementDialog(
    onAgree: () -> Unit,
    onReject: () -> Unit
) {
    // Remembered here so the scroll offset survives recompositions while the dialog is shown; once
    // removed from composition and shown again, it restarts at the top.
    val scrollState = rememberScrollState()
    
    // 使用 Dialog 组件实现弹窗
    Dialog(
        onDismissRequest = { onReject() },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false // 必须设置为 false，否则宽度无法自定义
        )
    ) {
        // With the platform default width turned off, these fractions are taken from the space the
        // dialog window offers, e.g. 400dp of width gives a 360dp card.
        Card(
            modifier = Modifier
                .fillMaxWidth(0.9f) // 宽度占屏幕 90%
                .fillMaxHeight(0.85f), // 高度占屏幕 85%
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            // Three regions stacked vertically: the fixed title, a weighted scroll area and the
            // fixed footer, all inside 24dp of inner padding.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp)
            ) {
                // 1. 标题
                Text(
                    text = "会员服务协议",
                    style = MaterialTheme.typography.titleLarge.copy(
                        color = TextBlack,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center
                )

                // The following column uses weight(1f), which gives the scroll area exactly the
                // height left after the title and footer. Long text then scrolls inside it instead
                // of pushing the buttons off the card.
                Divider(color = Color(0xFFEEEEEE))

                // 2. 滚动内容区域
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(scrollState)
                        .padding(vertical = 16.dp)
                ) {
                    // 大标题
                    AgreementHeader("Savana背单词听力阅读软件付费会员服务协议")
                    // Built inline rather than through a helper because it needs a smaller,
                    // medium-weight style than body paragraphs.
                    Text(
                        text = "版本日期：2026年1月\n服务提供方：青禾智学科技",
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = TextGray,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Medium,
                            lineHeight = 20.sp
                        ),
                        modifier = Modifier.padding(bottom = 12.dp)
                    )

                    // 引言
                    AgreementBody("欢迎您使用 Savana背单词听力阅读软件（以下简称“本软件”）的会员服务。为了保障您的权益，请您在购买及使用会员服务前，务必仔细阅读本协议的所有内容。")
                    // This paragraph ties acceptance to the agree button, so onAgree is the only
                    // path the text treats as consent.
                    AgreementBody("点击“同意”或实际购买本服务，即表示您已阅读并自愿接受本协议的全部条款约束。")
                    
                    // Combined with the section title's 12dp top padding and the previous
                    // paragraph's 4dp bottom padding, this gives a 28dp gap between sections.
                    Spacer(modifier = Modifier.height(12.dp))

                    // 一、服务内容
                    AgreementSectionTitle("一、会员服务内容")
                    AgreementBody("Savana会员是本软件提供的收费增值服务。开通会员后，您将在会员有效期内享有以下专属权益：")
                    
                    // Item numbers are literal text, not generated, so inserting or removing an
                    // item means renumbering the following strings by hand.
                    AgreementSubTitle("1. 多学习计划权限")
                    AgreementBody("打破普通用户单一计划的限制，您可以同时创建并管理多个背单词、听力或阅读学习计划，满足分级、分场景的学习需求。")
                    
                    AgreementSubTitle("2. 高性能Sava期刊体验")
                    AgreementBody("解锁 .sava 格式期刊文件的全部功能，包括制作、导入及高性能渲染阅读体验，支持复杂的排版与交互功能。")
                    
                    AgreementSubTitle("3. 其他权益")
                    AgreementBody("解锁背诵功能（算法开发中）、云端数据实时同步等功能。")

                    Spacer(modifier = Modifier.height(12.dp))

                    // 二、收费与支付
                    AgreementSectionTitle("二、收费与支付")
                    // Numbered body paragraphs use the same literal numbering as the subtitles, so
                    // numbers must be kept in order by hand.
                    AgreementBody("1. 本服务为虚拟数字化商品，采用“先付费后服务”的模式。您可通过微信支付等方式支付。")
                    AgreementBody("2. 订阅周期分为月度会员（30天）和年度会员（365天），具体价格以支付页面显示为准。")
                    AgreementBody("3. 支付成功后，系统将自动为您开通相应期限的会员权益。")

                    Spacer(modifier = Modifier.height(12.dp))

                    // 三、退款说明
                    AgreementSectionTitle("三、退款说明")
                    AgreementBody("鉴于网络服务的特殊性，会员服务属于虚拟商品，**一经开通，即视为服务已消费，不支持退款、转让或兑换现金**，请您在购买前确认需求。若因系统故障导致开通失败，请联系客服处理。")

                    Spacer(modifier = Modifier.height(12.dp))

                    // 四、用户行为规范
                    AgreementSectionTitle("四、用户行为规范")
                    AgreementBody("1. 会员账号仅限您本人使用，禁止将账号赠与、借用、租用、转让或售卖给他人。")
                    AgreementBody("2. 若发现用户存在违规共享账号或利用漏洞恶意破解服务的行为，我们有权在不通知的情况下暂时或永久取消其会员资格，且不予退款。")

                    Spacer(modifier = Modifier.height(12.dp))

                    // 五、免责声明
                    AgreementSectionTitle("五、免责声明")
                    AgreementBody("1. 鉴于AI技术的局限性，写作批改、翻译等功能仅供学习参考，我们不对结果的绝对准确性承担法律责任。")
                    AgreementBody("2. 因不可抗力（如自然灾害、政策法规变更、黑客攻击）导致的服务中断，我们将尽可能减少损失，但免除相应责任。")

                    // A larger gap sets the contact line apart from the last clause.
                    Spacer(modifier = Modifier.height(24.dp))
                    
                    // fillMaxWidth is what lets the centered alignment take effect, since a
                    // wrap-content Text would have no spare width to center within.
                    Text(
                        text = "如有疑问，请联系：support@learning.example",
                        style = MaterialTheme.typography.bodySmall.copy(color = TextGray),
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                    )
                    
                    // Keeps the last line off the divider when the user scrolls to the very end.
                    Spacer(modifier = Modifier.height(20.dp))
                }

                // Separates the always-visible footer from the scrolling text above it.
                Divider(color = Color(0xFFEEEEEE))

                // 3. 底部按钮区域
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 同意按钮
                    Button(
                        onClick = onAgree,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PrimaryBlue,
                            contentColor = Color.White
                        ),
                        shape = RoundedCornerShape(24.dp)
                    ) {
                        // Centers the icon and label on a shared vertical axis inside the
                        // 48dp-high button.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Lock, 
                                contentDescription = "Locked", 
                                modifier = Modifier.size(18.dp)
                            )
                            // 8dp gap between the 18dp icon and the label.
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("同意并继续购买", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        }
                    }
                    
                    // Spacing between the filled primary action and the low-emphasis text action
                    // below it.
                    Spacer(modifier = Modifier.height(12.dp))
                    
                    // 拒绝按钮
                    TextButton(
                        onClick = onReject
                    ) {
                        // Same layout as the agree label at a smaller scale, with a 14dp icon and
                        // 4dp gap.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Lock, 
                                contentDescription = null, 
                                tint = Color(0xFFC7C7CC),
                                modifier = Modifier.size(14.dp)
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            // Label and icon share one fixed tint, so this action reads as lower
                            // emphasis than the agree button.
                            Text("拒绝", color = Color(0xFFC7C7CC))
                        }
                    }
                }
            }
        }
    }
}

// 辅助函数：大标题
@Composable
private fun AgreementHeader(text: String) {
    // Largest and heaviest of the helpers, used once for the document heading; 18sp text with 8dp
    // below.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium.copy(
            color = TextBlack,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        ),
        modifier = Modifier.padding(bottom = 8.dp)
    )
}

// 辅助函数：章节标题
@Composable
private fun AgreementSectionTitle(text: String) {
    // Top padding of 12dp adds to the spacer placed before each section, so sections separate more
    // than paragraphs within one.
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium.copy(
            color = TextBlack,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp)
    )
}

// 辅助函数：子标题
@Composable
private fun AgreementSubTitle(text: String) {
    // Sits between section title and body in weight, 14sp bold, with small 6dp and 2dp paddings so
    // it stays close to the paragraph it introduces.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium.copy(
            color = Color(0xFF444444),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        ),
        modifier = Modifier.padding(top = 6.dp, bottom = 2.dp)
    )
}

// 辅助函数：正文段落
@Composable
private fun AgreementBody(text: String) {
    // lineHeight of 22sp on 14sp text adds 8sp per line, and the 4dp bottom padding is the only
    // gap between consecutive paragraphs.
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium.copy(
            color = TextGray,
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 22.sp // 增加行距
        ),
        modifier = Modifier.padding(bottom = 4.dp)
    )
}
