/*
 * Shows one membership menu entry whose label, description and tap action all depend on whether
 * the observed profile is a member. Each check reads profileState.value again. A null profile
 * counts as a non-member, because null == true is false. A member's tap only shows a toast, while
 * any other tap sets the shared flag that asks the caller to show the pay sheet.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.ui.component.CandyMenuItem
import java.text.SimpleDateFormat
import java.util.Locale

private class VipMenuItem(
    private val profileState: State<UserProfile?>,
    private val context: Context,
    private val showPaySheet: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        CandyMenuItem(
            icon = Icons.Default.CardMembership,
            label = when {
                // A null profile or a false isVip both fall through to the subscribe label.
                profileState.value?.isVip == true -> "会员中心"
                else -> "开通会员"
            },
            description = if (profileState.value?.isVip == true) {
                // A null vipExpireTime falls back to the text "近期". Otherwise the value is
                // formatted as year-month-day, using the device's default locale and
                // SimpleDateFormat's default time zone.
                val expireDate = profileState.value?.vipExpireTime?.let {
                    SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(it)
                } ?: "近期"
                "您的会员将在 $expireDate 到期"
            } else {
                "订阅解锁无限阅读权限"
            },
            accentColor = Color(0xFFFFD700),
            onClick = {
                if (profileState.value?.isVip == true) {
                    // Members get feedback here and never reach the pay sheet.
                    Toast.makeText(context, "您已经订阅", Toast.LENGTH_SHORT).show()
                } else {
                    showPaySheet.value = true
                }
            },
        )
    }
}
