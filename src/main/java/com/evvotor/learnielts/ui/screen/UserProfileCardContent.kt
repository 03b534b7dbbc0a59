/*
 * Renders the profile card's header row: a circular avatar that opens an image picker when tapped,
 * next to the user's name, VIP badge, expiry date, ID and email. The avatar source is chosen in a
 * fixed order: a locally picked URI first, then a remote URL, then a default address. Every piece
 * of text is derived from the profile in profileState, so when that value changes the row
 * recomposes. The only state this code writes is the nickname input and the dialog flag, both of
 * which belong to the caller.
 */
package com.evvotor.learnielts.ui.screen

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.rememberAsyncImagePainter
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.ui.theme.SavanaText

/**
 * This is declared on ColumnScope, so it can only be called inside a Column. All state is hoisted:
 * it reads the profile and the picked URI, and writes just nicknameInputState and
 * showNicknameDialogState when the edit button is tapped.
 */
@Composable
internal fun ColumnScope.UserProfileCardContent(
    avatarUrlToLoad: String?,
    imagePickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    imageUriState: MutableState<Uri?>,
    profileState: State<UserProfile?>,
    nicknameInputState: MutableState<String>,
    showNicknameDialogState: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(24.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 1. 头像区域
        Box(
            modifier = androidx.compose.ui.Modifier,
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) {
            // 优先使用本地选择的 URI，如果没有则使用加载到的远程 URL，如果都没有则使用默认头像
            val data = imageUriState.value ?: avatarUrlToLoad ?: "https://api.app.example/avatars/default_avatar.png"
            // The painter is remembered against data. When a URI gets picked, the model changes
            // from the URL to the URI, and a new load starts without any extra wiring.
            val painter = rememberAsyncImagePainter(model = data)

            Image(
                painter = painter,
                contentDescription = "用户头像",
                contentScale = ContentScale.Crop,
                modifier =
                    androidx.compose.ui.Modifier
                        .size(80.dp)
                        .clip(CircleShape)
                        .border(4.dp, Color.White, CircleShape)
                        .shadow(4.dp, CircleShape).clickable {
                            // 启动图片选择器
                            imagePickerLauncher.launch("image/*")
                        },
            )
            // 右下角表示可编辑的小图标
            Icon(
                imageVector = Icons.Default.CameraAlt,
                contentDescription = "编辑",
                modifier =
                    androidx.compose.ui.Modifier
                        .align(androidx.compose.ui.Alignment.BottomEnd)
                        .background(Color.White, CircleShape)
                        .padding(4.dp)
                        .size(16.dp),
                tint = SavanaText,
            )
        }
        // 2. 头像与信息之间的间距
        androidx.compose.foundation.layout.Spacer(
            modifier = androidx.compose.ui.Modifier.width(20.dp),
        )
        // 3. 信息区域
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title uses the nickname if there is one, otherwise the email, otherwise the
                // not-logged-in label. A null profile therefore shows that label, and a profile
                // with no nickname shows its email.
                Text(
                    text =
                        (profileState.value?.nickname ?: profileState.value?.email)
                            ?: "未登录",
                    style =
                        androidx.compose.material3.MaterialTheme.typography.headlineSmall
                            .copy(
                                color = SavanaText,
                                fontWeight = FontWeight.Bold,
                            ),
                )
                // The badge appears only when isVip is exactly true. A null profile or a false
                // value hides both the spacer and the badge, so the edit button moves up next to
                // the name.
                if (profileState.value?.isVip == true) {
                    Spacer(modifier = Modifier.width(8.dp))
                    Surface(
                        modifier = Modifier.padding(top = 2.dp),
                        color = Color(0xFFFFD700),
                        shape = RoundedCornerShape(4.dp),
                    ) {
                        Text(
                            text = "VIP",
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = Color.White,
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                        )
                    }
                }
                // Before the dialog opens, the current nickname is copied into the input state, so
                // the dialog starts prefilled. A missing nickname becomes an empty string, which
                // clears anything typed during an earlier visit.
                IconButton(
                    onClick = {
                        nicknameInputState.value = profileState.value?.nickname ?: ""
                        showNicknameDialogState.value = true
                    },
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Edit,
                        contentDescription = "编辑昵称",
                        tint = SavanaText.copy(alpha = 0.6f),
                        modifier = Modifier.size(16.dp),
                    )
                }
            }

            // 显示 VIP 过期时间
            if (profileState.value?.isVip == true && profileState.value?.vipExpireTime != null) {
                // A new formatter is built on each recomposition of this branch. It uses a
                // year-month-day pattern in the device's default locale.
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
                Text(
                    text = "会员有效期至: ${sdf.format(profileState.value!!.vipExpireTime!!)}",
                    color = Color(0xFFFFA000),
                    style = androidx.compose.material3.MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }

            // 显示用户 ID
            profileState.value?.let {
                // The ID line shows only once a profile exists, so logged-out users see no "ID:"
                // text.
                Text(
                    text = "ID: ${profileState.value?.id}",
                    color = SavanaSecondaryText.copy(alpha = 0.6f),
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }

            // The email line shows only when a nickname exists. Without a nickname, the title
            // above already falls back to the email, and showing it here too would repeat it.
            if (profileState.value?.nickname != null) {
                androidx.compose.foundation.layout.Spacer(
                    modifier =
                        androidx.compose.ui.Modifier
                            .height(4.dp),
                )
                // A null email becomes an empty string. That string fails the prefix check, so an
                // empty Text is rendered.
                val displayEmail = profileState.value?.email ?: ""
                // 微信登录生成的占位邮箱不直接展示
                val finalDisplayEmail =
                    if (displayEmail.startsWith("wx_") && displayEmail.endsWith("@app.example")) {
                        "微信登录用户"
                    } else {
                        // Any email that lacks the "wx_" prefix or the generated-address suffix is
                        // shown unchanged. Only an address with both is swapped for the
                        // WeChat-user label.
                        displayEmail
                    }

                // The secondary colour here is used at full opacity, which sets the email apart
                // from the ID line, drawn at 0.6 alpha.
                Text(
                    text = finalDisplayEmail,
                    color = SavanaSecondaryText,
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
