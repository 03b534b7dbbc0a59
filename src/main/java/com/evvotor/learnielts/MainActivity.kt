/*
 * Gates third-party SDK setup on a stored privacy-consent flag, then shows the Compose navigation
 * tree inside the app theme.
 */
package com.evvotor.learnielts

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.evvotor.learnielts.ui.theme.LearnIELTSTheme
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

class MainActivity : ComponentActivity() {
    // 获取 DictionaryViewModel
    private val viewModel: DictionaryViewModel by viewModels()
    // 获取 ArticleViewModel
    private val articleViewModel: ArticleViewModel by viewModels()
    private val WX_APP_ID = "YOUR_WX_APP_ID"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 已同意隐私政策才初始化第三方 SDK
        val agreed = getSharedPreferences("app_prefs", MODE_PRIVATE)
            .getBoolean("privacy_policy_agreed", false)
        // The flag defaults to false, so the SDKs stay uninitialized until consent is saved; once
        // agreed, initialization runs on every onCreate, including when the activity is recreated
        // after a configuration change.
        if (agreed) {
            initThirdPartySdks(this)
        }
        // 启动 Compose UI
        setContent {
            LearnIELTSTheme {
                AppNavigation()
            }
        }
    }
}
