/*
 * Shows the privacy policy in Compose with three stacked parts: a title and divider at the top,
 * the long policy text in a scrollable middle column, and a button area below a second divider.
 * The middle column takes weight(1f), so it gets only the height left after the title and buttons,
 * and verticalScroll lets its content run past that height. The caller holds the scroll position
 * through the ScrollState it passes in. isMandatory decides which buttons appear, and every
 * outcome is reported through onAgree, onReject or onClose. The function is private and extends
 * ColumnScope, so it can only be called from this file and from inside a Column.
 */
package com.evvotor.learnielts.ui.component

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 隐私政策内容组件
@Composable
private fun ColumnScope.PrivacyPolicyContent(
    scrollState: ScrollState,
    isMandatory: Boolean,
    onAgree: () -> Unit,
    onReject: () -> Unit,
    context: Context,
    onClose: () -> Unit
) {
    // 标题
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp)
    ) {
        // fillMaxWidth is what lets TextAlign.Center take effect, because a wrap-content Text has
        // no spare width to center within.
        Text(
            text = "隐私政策",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            style = MaterialTheme.typography.titleLarge.copy(
                color = TextBlack,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            ),
            textAlign = TextAlign.Center
        )

        // 分隔线
        Divider(color = Color(0xFFEEEEEE))

        // 滚动内容
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(vertical = 16.dp)
        ) {
            // 协议内容
            PolicyHeader(text = "Savana背单词听力阅读软件 隐私政策")
            // The label is two lines split by "\n". The 20sp lineHeight against 13sp text spaces
            // them apart, and the 12dp bottom padding separates them from the first paragraph.
            Text(
                text = "更新日期：2025年10月25日\n生效日期：2025年10月25日",
                modifier = Modifier.padding(bottom = 12.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextGray,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 20.sp
                )
            )

            // The literals joined with + form one paragraph, and the "\n" after the greeting puts
            // the greeting on its own line.
            PolicyBody(text =
                "尊敬的用户：\n" +
                "Savana背单词听力阅读软件（以下简称 “我们”）深知隐私保护的重要性，致力于保障你在使用 Savana背单词听力阅读软件（以下简称 “本 APP”）过程中的个人信息安全与合法权益。本隐私政策将详细说明我们如何收集、使用、存储、保护你的个人信息，以及你享有的相关权利。请你在使用本 APP 前，仔细阅读并充分理解本政策内容，若你不同意本政策，请勿使用本 APP；若你继续使用，即视为你已同意并接受本政策全部条款。"
            )

            // Every numbered section below opens with this same 12dp Spacer and a
            // PolicySectionTitle, so keep that pattern when adding a section to keep the gaps
            // uniform.
            Spacer(modifier = Modifier.height(12.dp))
            // Section numbers are typed into each title, not computed. Inserting or removing a
            // section means renumbering later titles by hand, and also the plain-text references
            // to section seven in later bodies.
            PolicySectionTitle(text = "一、我们收集的个人信息")
            PolicyBody(text = "我们遵循 “最小必要” 原则收集个人信息，仅为实现本 APP 的核心功能及服务，收集以下类型信息：")

            // A subtitle has no Spacer before it, so the gap between it and the body above comes
            // only from those two components.
            PolicySubTitle(text = "基础注册 / 登录信息")
            PolicyBody(text =
                "若你需使用本 APP 的账号相关功能（如个性化设置、数据同步等），可能需要提供手机号 / 邮箱地址，以及你自行设置的账号密码。我们会通过短信验证码 / 邮箱验证码验证你的身份真实性，确保账号安全。"
            )

            PolicySubTitle(text = "设备及使用信息")
            PolicyBody(text =
                "为保障 APP 运行稳定、优化用户体验，我们会自动收集你的设备基础信息，包括设备型号、操作系统版本、设备唯一标识符（如 IMEI、Android ID，仅用于设备识别与兼容性适配，不关联个人身份）、网络类型（如 Wi-Fi/4G）、使用时长、功能点击记录等。此类信息为匿名化处理数据，不直接关联你的个人身份。"
            )

            // Both numbered items live in one PolicyBody, split by "\n". This text only describes
            // clipboard and installed-app access, and nothing in this composable touches either.
            PolicySubTitle(text = "剪切板信息与应用列表")
            PolicyBody(text =
                "1. 剪切板信息：当您在聊天、写作或评论功能中使用“复制”、“粘贴”操作，或使用输入框时，我们需要访问您的剪切板，以读取或写入文本内容，从而实现复制粘贴功能及系统无障碍服务适配。\n" +
                "2. 应用安装列表：为了实现微信登录、分享内容到微信功能，我们需要检测您设备上是否安装了微信客户端，因此需要访问您的应用安装列表。"
            )

            PolicySubTitle(text = "用户主动提供的信息")
            PolicyBody(text =
                "若你使用本 APP 的特定功能（如反馈建议、内容发布、个性化服务等），可能需要主动提供相关信息，例如：提交反馈时的文字内容、联系方式（如你自愿提供的 QQ / 微信）；使用内容发布功能时上传的图片、文字等素材。"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "二、个人信息的使用目的")
            // The bullets are literal "•" characters joined by "\n", with a blank line ("\n\n")
            // after the lead sentence. No list component is used, so adding a purpose means adding
            // another bullet line to this string.
            PolicyBody(text =
                "我们收集的个人信息仅用于以下合法目的，且不会超出与收集时所声明的范围：\n\n" +
                "• 为你提供基础服务：如账号登录验证、设备适配、功能正常运行（如数据同步、内容加载）；\n" +
                "• 优化产品体验：根据设备及使用信息，修复 APP 漏洞、改善卡顿问题、调整功能设计，提升使用流畅度；\n" +
                "• 响应你的需求：如处理你的反馈建议、解决使用过程中遇到的问题，提供技术支持；\n" +
                "• 保障信息安全：识别异常登录行为、防范恶意攻击，保护你的账号及设备安全；\n" +
                "• 法律法规要求：在法律、法规或监管部门要求的范围内，配合提供相关信息（如涉嫌违法违规时，向有权机关提供必要数据）。"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "三、个人信息的存储与保护")
            PolicySubTitle(text = "存储方式与期限")
            PolicyBody(text =
                "我们会将你的个人信息存储在阿里云服务器中，仅授权必要工作人员访问。存储期限将遵循 “期限匹配” 原则：若为账号信息，将在你账号注销后 15 个工作日内删除；若为设备及使用信息，将在收集后 6 个月内进行匿名化处理（删除可关联个人身份的标识）；若为法律法规要求留存的信息，将按法定期限存储，到期后立即删除或匿名化。"
            )

            PolicySubTitle(text = "安全保护措施")
            PolicyBody(text =
                "我们已采取多项技术与管理措施保障信息安全：\n" +
                "• 技术层面：对收集的个人信息进行加密传输（如采用 HTTPS 协议）、存储加密，防止数据被窃取、篡改；\n" +
                "• 管理层面：限制工作人员的信息访问权限，仅授权必要人员接触个人信息，且定期开展隐私保护培训，明确信息保护责任；\n" +
                "• 应急处理：若发生个人信息泄露、丢失等安全事件，我们将立即启动应急预案，采取补救措施，并在 24 小时内通过 APP 弹窗、短信 / 邮箱（若你已提供）等方式通知你，同时按法律法规要求向监管部门报告。"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "四、个人信息的共享与转让")
            // This is the longest single PolicyBody. Each third-party entry is a block of bullet
            // lines, blocks are split by blank lines, and the whole text is one element in the
            // scroll column.
            PolicyBody(text =
                "我们严格保护你的个人信息，不会主动向任何第三方共享、转让你的个人信息。为保障 APP 相关功能的实现与稳定运行，我们可能会接入由第三方提供的软件开发包（SDK）。目前本 APP 接入的第三方 SDK 详情如下：\n\n" +
                "1. 微信 Open SDK\n" +
                "• 运营方：深圳市腾讯计算机系统有限公司\n" +
                "• 使用目的：帮助用户使用微信账号登录、分享内容至微信\n" +
                "• 收集个人信息类型：设备标识符（IMEI/MAC地址/Android ID）、应用安装列表（用于判断是否已安装微信客户端以实现跳转）、网络状态信息\n" +
                "• 隐私政策：https://support.weixin.qq.com/cgi-bin/mmsupport-bin/readtemplate?t=weixin_agreement&s=privacy\n\n" +
                "2. 阿里云对象存储 OSS SDK\n" +
                "• 运营方：阿里云计算有限公司\n" +
                "• 使用目的：加载应用内的图片/音频资源、上传用户头像及反馈图片\n" +
                "• 收集个人信息类型：设备信息、网络连接状态\n" +
                "• 隐私政策：http://terms.aliyun.com/legal-agreement/terms/suit_bu1_ali_cloud/suit_bu1_ali_cloud201902141711_54837.html\n\n" +
                "除上述 SDK 外，我们仅在符合以下情形时共享信息：\n" +
                "• 获得你的明确同意：如你授权我们将信息共享给其他第三方服务提供商（我们会注明具体第三方名称及用途）；\n" +
                "• 法律法规要求：根据法律、法规、司法判决或行政命令，需向有权机关提供个人信息；\n" +
                "• 保障权益与安全：为保护你的合法权益（如处理纠纷）、或维护本 APP 的正常运行（如防范欺诈行为），在合理且必要的范围内共享信息；\n" +
                "• 企业合并 / 收购：若发生企业合并、收购、资产转让等情形，个人信息将作为资产一部分转移，我们会提前通过 APP 公告、短信等方式通知你，确保信息在新主体下继续受到本政策同等水平的保护。\n\n" +
                "我们禁止第三方以任何形式将共享的个人信息用于本政策约定以外的用途，且会要求第三方采取相应的安全保护措施。"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "五、你的权利")
            PolicyBody(text = "在使用本 APP 期间，你有权对自己的个人信息行使以下权利，我们将为你提供便捷的操作路径：")

            PolicySubTitle(text = "查询与修改权")
            PolicyBody(text = "你可通过 APP 内的 “个人中心 - 账号设置” 功能，查询你的账号信息（如手机号、个人资料），并修改可编辑的内容（如昵称、头像）；若需修改手机号等关键信息，可通过 “账号安全” 模块，验证身份后完成修改。")

            PolicySubTitle(text = "删除权")
            PolicyBody(text = "若你认为某些个人信息无需保留，可通过 “个人中心 - 帮助与反馈” 联系我们，申请删除相关信息（如历史反馈记录、上传的非必要素材）；若你需删除账号信息，可提交账号注销申请（注销路径：个人中心 - 账号安全 - 账号注销），注销后我们将按本政策约定删除你的个人信息。")

            PolicySubTitle(text = "撤回同意权")
            PolicyBody(text = "你可通过设备设置或 APP 内功能，撤回对特定信息收集的同意（如关闭 APP 的 “存储权限”，将无法使用图片上传功能）；请注意，撤回同意后，我们将不再收集相应信息，但不影响此前基于你的同意已进行的信息处理行为。")

            PolicySubTitle(text = "投诉与建议权")
            // This points to the contact section by its literal title. If that section is renamed
            // or renumbered, this text and the one in section six must be edited too.
            PolicyBody(text = "若你对个人信息处理有疑问、投诉或建议，可通过本政策 “七、联系方式” 中的渠道联系我们，我们将在 5 个工作日内回复并处理。")

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "六、未成年人保护")
            PolicyBody(text = "我们重视未成年人的隐私保护，若你为未满 18 周岁的未成年人，需在法定监护人的陪同下阅读本政策，并在监护人同意后使用本 APP。若监护人发现未成年人未经同意提供了个人信息，可通过 “七、联系方式” 联系我们，我们将立即删除相关信息，并终止为该未成年人提供服务。")

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "七、联系方式")
            PolicyBody(text =
                "若你对本隐私政策有任何疑问、需行使个人信息权利，或投诉反馈，可通过以下方式联系我们：\n" +
                "联系邮箱：contact@studio.example"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "八、政策更新")
            PolicyBody(text =
                "随着法律法规变化、本 APP 功能迭代，我们可能会更新本隐私政策。更新后，我们将在 APP 内通过弹窗、公告等方式通知你，并在本政策顶部标注 “更新日期”；若更新内容涉及重大权益变更（如收集信息类型增加、共享范围调整），我们将额外通过短信 / 邮箱（若你已提供）提醒你。请你定期查看本政策，确保了解最新内容。"
            )

            Spacer(modifier = Modifier.height(12.dp))
            PolicySectionTitle(text = "九、其他")
            PolicyBody(text =
                "本隐私政策是 Savana背单词听力阅读软件 服务条款的重要组成部分，与服务条款具有同等法律效力。若本政策与服务条款存在冲突，以本隐私政策为准；若本政策未约定的内容，适用服务条款。"
            )

            // The larger 24dp gap sets the footer apart from the last numbered section.
            Spacer(modifier = Modifier.height(24.dp))

            // 网站和公司信息
            Text(
                text = "网站名称：Savana背单词官网\n" +
                       "公司名称：示例软件科技有限公司\n" +
                       "苏ICP备2024135510号-1",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 8.dp),
                style = MaterialTheme.typography.bodySmall.copy(
                    color = TextGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
            )

            // padding comes after verticalScroll in the scroll column's modifier chain, so its
            // 16dp vertical padding scrolls with the content. Together with this trailing 20dp
            // space, it keeps the footer off the bottom divider when the text is scrolled to the
            // end.
            Spacer(modifier = Modifier.height(20.dp))
        }

        // 悬底按钮区
        Divider(color = Color(0xFFEEEEEE))
        // The button area sits outside the scroll column, so it stays visible at any scroll
        // position. horizontalAlignment centers the reject TextButton, which does not fill the
        // width.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Only one button set is shown. onAgree and onReject are reachable only when
            // isMandatory is true, and onClose only when it is false, yet callers must pass all
            // three.
            if (isMandatory) {
                // 强制协议：同意或拒绝并退出
                Button(
                    onClick = onAgree,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryBlue,
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = "同意并继续",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }

                // This 12dp gap separates the full-width agree button from the smaller reject link
                // below it.
                Spacer(modifier = Modifier.height(12.dp))

                // onReject runs first, and then the Activity is finished only if the passed
                // Context is itself an Activity. A ContextWrapper around an Activity fails the
                // is-check, so in that case only the callback runs.
                TextButton(
                    onClick = {
                        onReject()
                        if (context is Activity) context.finish()
                    }
                ) {
                    // Gray 14sp text against the 16sp agree label keeps the reject option visually
                    // secondary.
                    Text(
                        text = "不同意并退出",
                        color = TextGray,
                        fontSize = 14.sp
                    )
                }
            } else {
                // 普通查看协议
                Button(
                    onClick = onClose,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = PrimaryBlue,
                        contentColor = Color.White
                    )
                ) {
                    // The close button uses the same height, shape and colors as the agree button.
                    // The two modes therefore differ at the bottom only in the label and in
                    // whether the reject link is shown.
                    Text(
                        text = "关闭",
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}
