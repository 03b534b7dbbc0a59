package com.evvotor.learnielts

import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.ui.component.PrivacyPolicyDialog
import com.evvotor.learnielts.ui.screen.HomeScreen
import com.evvotor.learnielts.ui.screen.LoginScreen
import com.evvotor.learnielts.viewmodel.AppLaunchState
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.ArticleViewModelFactory
import com.evvotor.learnielts.viewmodel.AuthViewModel

/**
 * Launch flow: the mandatory privacy policy first, then the login check, then the main content.
 */
@Composable
fun AppNavigation() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }
    var agreed by remember { mutableStateOf(prefs.getBoolean("privacy_policy_agreed", false)) }
    val authViewModel: AuthViewModel = viewModel()
    // 与 MainActivity 共用同一个 ArticleViewModel（其依赖 AuthViewModel）
    val articleViewModel = viewModel<ArticleViewModel>(
        factory = ArticleViewModelFactory(context.applicationContext as Application, authViewModel)
    )
    val token by authViewModel.token.collectAsState()

    val launchState = when {
        !agreed -> AppLaunchState.SIGNATURE_SPLASH
        token == null -> AppLaunchState.LOGIN_CHECK
        else -> AppLaunchState.MAIN_CONTENT
    }
    when (launchState) {
        AppLaunchState.LOGIN_CHECK -> LoginScreen(authViewModel)
        AppLaunchState.MAIN_CONTENT -> MainContent(context, articleViewModel, authViewModel) {}
        else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Learn IELTS", style = MaterialTheme.typography.headlineLarge)
        }
    }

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
 * 登录后的主界面：首页。onOpenDrawer 打开侧边抽屉（抽屉由外层提供）。
 */
@Composable
fun MainContent(context: Context, articleViewModel: ArticleViewModel, authViewModel: AuthViewModel, onOpenDrawer: () -> Unit) {
    HomeScreen(
        context = context,
        viewModel = viewModel(),
        articleViewModel = articleViewModel,
        authViewModel = authViewModel,
        onStartLearnNew = {},
        onStartReview = {},
        onEnterLearningPlan = {},
        onEnterReadingScreen = {},
        onArticleClick = {},
        onMagazineClick = {},
        onEnterNotification = {},
        onEnterRecitationScreen = {},
        onEnterReviewProgress = {},
        onEnterStarMapForPlan = {},
        onEnterSpeechDebug = {},
        onEnterAnimationTest = {},
        onOpenDrawer = onOpenDrawer
    )
}
