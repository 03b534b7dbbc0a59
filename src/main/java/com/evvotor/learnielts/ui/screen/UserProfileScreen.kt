/*
 * Renders the profile page and swaps in sub-screens by hand, driven by local boolean flags instead
 * of a navigation graph. The main composable collects profile and word-list flows from
 * AuthViewModel and starts the initial fetches. It keeps one flag per sub-screen, plus an open
 * article and a chosen permanent list. A single back handler clears those flags in a fixed order,
 * and the render chain reads them to decide what to draw. Avatar changes run through a chain: pick
 * an image, crop it to 1:1, then upload. Dialogs and the membership sheet are drawn on top of
 * whichever view is active. The helpers below build the menu rows, the permanent word list
 * screens, the plan card, the benefits row and the clickable agreement footer.
 */
package com.evvotor.learnielts.ui.screen

import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Stars
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import coil.compose.SubcomposeAsyncImage
import com.canhub.cropper.CropImageContract
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.canhub.cropper.CropImageView
import com.evvotor.learnielts.R
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.ui.component.MemberAgreementDialog
import com.evvotor.learnielts.ui.component.PrivacyPolicyDialog
import com.evvotor.learnielts.ui.theme.CandyOrange
import com.evvotor.learnielts.ui.theme.CandyPink
import com.evvotor.learnielts.ui.theme.CandyBlue
import com.evvotor.learnielts.ui.theme.SavanaBackground
import com.evvotor.learnielts.ui.theme.SavanaGreen
import com.evvotor.learnielts.ui.theme.SavanaSecondaryText
import com.evvotor.learnielts.ui.theme.SavanaText
import com.evvotor.learnielts.utils.WordFlashListInfo
import com.evvotor.learnielts.utils.WordFlashListManager
import com.evvotor.learnielts.viewmodel.ArticleViewModel
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.deleteAccount
import com.evvotor.learnielts.viewmodel.openFootprintArticle

/**
 * Hosts the whole profile area. The caller supplies navigation callbacks, and most sub-screens are
 * shown in place rather than navigated to. initialShowFavorites only seeds the favorites flag. So
 * a caller can open straight into favorites, and pressing back from there lands on this profile
 * menu rather than returning to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    authViewModel: AuthViewModel,
    articleViewModel: ArticleViewModel,
    initialShowFavorites: Boolean = false,
    onBack: () -> Unit,
    onNavigateToLapsedWords: () -> Unit,
    onNavigateToMyNotes: () -> Unit,
    onNavigateToMyWritings: () -> Unit,
    onNavigateToArticleDetail: (ArticleDetailEntity, Boolean) -> Unit,
    onLoggedOut: () -> Unit
) {
    // Null until the view model has a profile. Every read below falls back when it is null: the
    // avatar falls back to the app drawable and the nickname to a default label.
    val userProfile by authViewModel.profile.collectAsState()
    var showNicknameDialog by remember { mutableStateOf(false) }
    var nicknameInput by remember { mutableStateOf("") }
    val familiarWords by authViewModel.familiarWords.collectAsState()
    val lapsedWords by authViewModel.lapsedWords.collectAsState()
    val graduatedWords by authViewModel.graduatedWords.collectAsState()
    val myWordcollection by authViewModel.myWordcollection.collectAsState()
    var showPermanentLists by remember { mutableStateOf(false) }
    // Holds the cropped image's content URI after a successful crop. It takes priority over the
    // remote avatar URL, so the new picture shows before the upload finishes. It is remembered
    // only for this composition and is lost when the screen leaves composition.
    var selectedAvatarUri by remember { mutableStateOf<Uri?>(null) }
    val context = LocalContext.current
    var showPrivacyPolicy by remember { mutableStateOf(false) }
    var showDeleteAccountDialog by remember { mutableStateOf(false) }
    var showReadingFootprint by remember { mutableStateOf(false) }
    // Seeded from initialShowFavorites only on first composition. Later changes to that parameter
    // do not reset it, because remember has no key.
    var showFavoriteArticles by remember { mutableStateOf(initialShowFavorites) }

    // Observed so that logging out or deleting the account is handled through one path: the effect
    // below reacts to this flag rather than to the menu click.
    val isLoggedOut by authViewModel.loggedOut.collectAsState()
    // Keyed on the flag value, so the effect restarts each time the flag changes. It calls
    // onLoggedOut only on the true edge. Resetting the flag afterwards matters: without it, a
    // later composition with the flag still true would start this effect again and call
    // onLoggedOut a second time.
    LaunchedEffect(isLoggedOut) {
        if (isLoggedOut) {
            onLoggedOut()
            authViewModel.resetLogoutFlag() // 重置标志，避免重复触发
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so if the owner changes, the old observer is removed in
    // onDispose before a new one is added. Without the removal, observers would pile up and call
    // checkPendingOrder once per stale registration on each resume.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // 回到前台时检查待处理的订单
                authViewModel.checkPendingOrder()
            }
        }
        // Adding the observer while the owner is already resumed makes the lifecycle replay
        // ON_RESUME to it, so the pending-order check also runs once when the screen first
        // appears.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Each of these flags selects one full-screen replacement for the menu. Menu items set a flag
    // only while the menu is visible, so in normal use at most one flag is true at a time.
    var showFamiliarWords by remember { mutableStateOf(false) }
    var showLapsedWords by remember { mutableStateOf(false) }
    var showGraduatedWords by remember { mutableStateOf(false) }
    var showMyWordcollection by remember { mutableStateOf(false) }
    var showPermanentWords by remember { mutableStateOf(false) }
    // Second level under the permanent-words view. When null, the list of lists is shown; when
    // set, that list's words are shown.
    var selectedWordList by remember { mutableStateOf<WordFlashListInfo?>(null) }
    // Overrides every other view while set. Both the render chain and the back handler check it
    // first.
    var selectedArticle by remember { mutableStateOf<ArticleDetailEntity?>(null) }

    // Null when the profile, its avatarUrls or the large entry is missing; the avatar model chain
    // then falls through to the drawable.
    val avatarUrl = userProfile?.avatarUrls?.large

    // Drives the membership sheet. The sheet's agreement link sets showMemberAgreement, so both
    // can be open at once.
    var showBottomSheet by remember { mutableStateOf(false) }
    var showMemberAgreement by remember { mutableStateOf(false) } // 控制显示 MemberAgreementDialog

    // Keyed on Unit, so these fetches run once each time the screen enters composition, not on
    // every recomposition. The collection list behind myWordcollection is not fetched here;
    // MyWordcollectionScreen receives the view model itself.
    LaunchedEffect(Unit) {
        // 进入页面时拉取词本数据
        authViewModel.fetchFamiliarWords()
        authViewModel.fetchGraduatedWords()
        authViewModel.fetchLapsedWords()
    }
    // Declared before pickLauncher because the pick callback launches this one. On success, two
    // things happen: the cropped URI is shown locally, and the original URI plus the crop
    // rectangle go to the view model. The upload therefore receives the full source image and the
    // region, not the cropped file. On failure only a log line is written, and the current avatar
    // stays as it was.
    val cropLauncher = rememberLauncherForActivityResult(
        contract = CropImageContract()
    ) { result ->
        if (result.isSuccessful) {
            // uriContent can be null even on success; the avatar model chain then falls back to
            // the remote URL or the drawable.
            val resultUri = result.uriContent
            val cropRect = result.cropRect
            selectedAvatarUri = resultUri // 更新显示给用户看的图片
            // 上传原图及裁剪区域
            authViewModel.uploadAvatar(context, result.originalUri, cropRect)
        } else {
            Log.e("调试-Crop", "图片裁剪失败: ${result.error?.message}")
        }
    }
    // GetContent hands back null when the user backs out of the picker; the let skips that case,
    // so cancelling leaves everything unchanged. A non-null URI goes straight into the crop
    // activity with a fixed 1:1 rectangle, matching the square avatar box.
    val pickLauncher = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // 固定 1:1 比例裁剪
            val cropOptions = CropImageOptions(
                cropShape = CropImageView.CropShape.RECTANGLE,
                guidelines = CropImageView.Guidelines.ON,
                fixAspectRatio = true,
                aspectRatioX = 1,
                aspectRatioY = 1
            )
            cropLauncher.launch(
                CropImageContractOptions(
                    uri = it,
                    cropImageOptions = cropOptions
                )
            )
        }
    }
    // Always enabled, so system back never leaves this screen directly. The handler unwinds the
    // innermost visible layer, and only when no flag is set does it call onBack. For example, with
    // showFavoriteArticles and selectedArticle both set, the first back clears the article (the
    // favorites list reappears), and the second back clears favorites (the menu reappears).
    BackHandler(enabled = true) { // 设置为 true 表示拦截系统返回
        // This order differs from the render chain below. Because the menu sets one flag at a
        // time, the only layering that occurs is an article over a list, or a word list over
        // permanent lists; both are handled first here.
        when {
            selectedArticle != null -> {
                selectedArticle = null
            }

            showGraduatedWords -> {
                showGraduatedWords = false
            }

            showLapsedWords -> {
                showLapsedWords = false
            }

            showFamiliarWords -> {
                showFamiliarWords = false
            }

            showMyWordcollection -> {
                showMyWordcollection = false
            }

            showFavoriteArticles -> {
                showFavoriteArticles = false
            }

            showReadingFootprint -> {
                showReadingFootprint = false
            }

            // Two levels: the first back closes an open list's detail, the next closes the list of
            // lists.
            showPermanentWords -> {
                if (selectedWordList != null) selectedWordList = null else showPermanentWords = false
            }

            else -> {
                onBack() // 没有子页面时，执行传入的返回逻辑
            }
        }
    }
    // The reader is checked before all list flags so it can sit on top of favorites or the
    // footprint list; those flags stay set underneath. Clearing selectedArticle then redraws the
    // list that opened it.
    if (selectedArticle != null) {
        // The non-null assertion holds because the enclosing check just saw a value, and this read
        // happens in the same composition.
        SavaArticleReaderScreen(
            article = selectedArticle!!,
            viewModel = articleViewModel,
            onBack = { selectedArticle = null }
        )
    } else {
        if (showFavoriteArticles) {
            // Clicks go through openFootprintArticle with a callback. The reader opens only when
            // that callback sets selectedArticle, not on the click itself.
            FavoriteArticlesScreen(
                articleViewModel = articleViewModel,
                onBack = { showFavoriteArticles = false },
                onArticleClick = { article ->
                    articleViewModel.openFootprintArticle(article) {
                        selectedArticle = article
                    }
                }
            )
        } else if (showReadingFootprint) {
            // Shares its click handling with favorites, so an article opened from either list uses
            // the same reader and the same back behaviour.
            ReadingFootprintScreen(
                articleViewModel = articleViewModel,
                onBack = { showReadingFootprint = false },
                onArticleClick = { article ->
                    articleViewModel.openFootprintArticle(article) {
                        selectedArticle = article
                    }
                }
            )
        } else if (showGraduatedWords) {
            GraduatedWordsScreen(
                graduatedWords = graduatedWords,
                onBack = { showGraduatedWords = false }
            )
        } else if (showFamiliarWords) {
            // The collected words are copied to a list and sorted into natural order on every
            // recomposition of this branch, so the sub-screen always gets a sorted list regardless
            // of the flow's own ordering.
            FamiliarWordsScreen(
                familiarWords = familiarWords.toList().sorted(),
                onBack = { showFamiliarWords = false }
            )
        } else if (showLapsedWords) {
            LapsedWordsScreen(
                lapsedWords = lapsedWords,
                onBack = { showLapsedWords = false }
            )
        } else if (showMyWordcollection) {
            MyWordcollectionScreen(
                authViewModel = authViewModel,
                onBack = { showMyWordcollection = false }
            )
        } else if (showPermanentWords) {
            // A null selectedWordList shows the lists; picking one sets it, and the detail
            // screen's back clears it again.
            if (selectedWordList == null) {
                PermanentWordFlashListsScreen(
                    onBack = { showPermanentWords = false },
                    onListClick = { selectedWordList = it }
                )
            } else {
                WordFlashListDetailScreen(
                    listInfo = selectedWordList!!,
                    onBack = { selectedWordList = null }
                )
            }
        } else {
            // Drawn only when every flag above is false. The navigation icon calls onBack
            // directly, skipping the back handler's unwinding, which is harmless here because no
            // sub-screen is open.
            Scaffold(
                topBar = {
                    CenterAlignedTopAppBar(
                        title = { SavaStyledTitle() },
                        navigationIcon = {
                            IconButton(onClick = onBack) {
                                Image(
                                    painter = painterResource(id = R.drawable.learnielts),
                                    contentDescription = "返回",
                                    modifier = Modifier
                                        .size(36.dp)
                                        .padding(start = 8.dp, top = 4.dp)
                                )
                            }
                        },
                        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = SavanaBackground)
                    )
                },
                containerColor = SavanaBackground
            ) { paddingValues ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(paddingValues)
                ) {
                    // --- 1. 顶部头像区域 ---
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 24.dp, start = 24.dp, end = 24.dp)
                    ) {
                        // Aligned to the end of the box, so the avatar, name and edit button sit
                        // on the trailing side.
                        Row(
                            modifier = Modifier.align(Alignment.CenterEnd),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // 左侧头像，点击从相册选图
                            Box(
                                modifier = Modifier
                                    .size(64.dp)
                                    .clip(RoundedCornerShape(16.dp))
                                    .background(Color.White)
                                    .clickable { pickLauncher.launch("image/*") },
                                contentAlignment = Alignment.Center
                            ) {
                                // Preview rendering cannot load images through the async loader,
                                // so a bitmap from createCroppedPreviewBitmap is drawn instead. A
                                // null result shows a spinner.
                                if (LocalInspectionMode.current) {
                                    // Preview 专用：显示裁剪后的示例图片
                                    val croppedBitmap = createCroppedPreviewBitmap(context)
                                    if (croppedBitmap != null) {
                                        Image(
                                            bitmap = croppedBitmap.asImageBitmap(),
                                            contentDescription = "头像",
                                            modifier = Modifier.matchParentSize(),
                                            contentScale = ContentScale.Crop
                                        )
                                    } else {
                                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                                    }
                                } else {
                                    // The model falls back in order: the freshly cropped local
                                    // URI, then the profile's large avatar URL, then the app
                                    // drawable. For example, right after a crop the local URI wins
                                    // even if the remote URL is still the old one. A load failure
                                    // shows the emoji text instead of an image.
                                    SubcomposeAsyncImage(
                                        model = selectedAvatarUri ?: avatarUrl ?: R.drawable.learnielts,
                                        contentDescription = "头像",
                                        modifier = Modifier.matchParentSize(),
                                        contentScale = ContentScale.Crop,
                                        loading = {
                                            Box(
                                                Modifier.matchParentSize(),
                                                contentAlignment = Alignment.Center
                                            ) {
                                                CircularProgressIndicator(
                                                    modifier = Modifier.size(32.dp),
                                                    strokeWidth = 2.dp
                                                )
                                            }
                                        },
                                        error = { Text("🐰👤", fontSize = 32.sp) }
                                    )
                                }
                            }
                            Spacer(modifier = Modifier.width(16.dp))
                            // 右侧昵称
                            SavaGradientName(name = userProfile?.nickname ?: "新同学")
                            Spacer(modifier = Modifier.width(16.dp))
                            // Opens the same dialog as the first menu item; both only set
                            // showNicknameDialog.
                            IconButton(onClick = { showNicknameDialog = true }) {
                                Icon(
                                    imageVector = Icons.Default.Edit,
                                    contentDescription = "编辑昵称",
                                    tint = SavanaGreen
                                )
                            }
                        }
                    }

                    // --- 2. 功能列表项 ---
                    Card(
                        shape = RoundedCornerShape(8.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White.copy(alpha = 0.5f)
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        // 轻微边框，提升透明卡片在亮背景上的识别度
                        border = BorderStroke(
                            1.dp,
                            SavanaText.copy(alpha = 0.1f)
                        )
                    ) {
                        // Each item either sets one local flag, which swaps in a sub-screen or
                        // dialog, or calls a view model or caller function directly, as notes,
                        // logout and membership do.
                        Column(modifier = Modifier.padding(8.dp)) {
                            ProfileMenuItem(Icons.Default.Edit, "个人资料") {
                                showNicknameDialog = true
                            }
                            // 易错词本
                            ProfileMenuItem(
                                imageVector = ImageVector.vectorResource(id = R.drawable.bullseye),
                                title = "易错词本"
                            ) {
                                showLapsedWords = true
                            }

                            // 难词难句
                            ProfileMenuItem(
                                imageVector = ImageVector.vectorResource(id = R.drawable.brain4),
                                title = "难词难句"
                            ) {
                                showGraduatedWords = true
                            }

                            // 熟词僻义
                            ProfileMenuItem(
                                imageVector = ImageVector.vectorResource(id = R.drawable.yardstick3),
                                title = "熟词僻义"
                            ) {
                                showFamiliarWords = true
                            }
                            // 整本词本
                            ProfileMenuItem(
                                imageVector = ImageVector.vectorResource(id = R.drawable.book_closed),
                                title = "整本词本"
                            ) {
                                showMyWordcollection = true
                            }
                            // 永久词本
                            ProfileMenuItem(Icons.Default.MenuBook, "永久词本") {
                                showPermanentWords = true
                            }

                            // 阅读足迹
                            ProfileMenuItem(Icons.Default.Stars, "阅读足迹") {
                                showReadingFootprint = true
                            }
                            // 我的收藏
                            ProfileMenuItem(
                                imageVector = Icons.Default.Favorite,
                                title = "我的收藏"
                            ) {
                                showFavoriteArticles = true
                            }
                            // 我的笔记
                            ProfileMenuItem(Icons.Default.EditNote, "我的笔记", onClick = onNavigateToMyNotes)
                            // 会员中心入口
                            ProfileMenuItem(
                                Icons.Default.WorkspacePremium,
                                "会员中心"
                            ) { showBottomSheet = true }
                            ProfileMenuItem(Icons.Default.Shield, "隐私政策") {
                                showPrivacyPolicy = true
                            }
                            // 退出登录
                            ProfileMenuItem(Icons.Default.Logout, "退出登录") {
                                // Only asks the view model to log out. Leaving the screen happens
                                // through the isLoggedOut effect once that flow turns true.
                                authViewModel.logout()
                            }

                            // 注销账号
                            ProfileMenuItem(Icons.Default.PersonOff, "注销账号") {
                                // Deletion is not called here; it waits for the confirm button in
                                // the dialog below.
                                showDeleteAccountDialog = true
                            }
                        }
                    }
                }
            }
        }
    }
    // Opened from the menu as view-only, so agreeing or declining does nothing; closing it
    // clears the flag.
    if (showPrivacyPolicy) {
        // Passing isMandatory as false together with empty agree and reject handlers makes the
        // dialog informational only.
        PrivacyPolicyDialog(
            isMandatory = false,
            onAgree = {},
            onReject = {},
            onClose = { showPrivacyPolicy = false }
        )
    }

    // 注销确认弹窗
    if (showDeleteAccountDialog) {
        // Confirm hides the dialog first and then calls deleteAccount. Dismissing, either by
        // cancel or by tapping outside, only clears the flag.
        AlertDialog(
            onDismissRequest = { showDeleteAccountDialog = false },
            title = { Text("注销确认") },
            text = { Text("注销后，您的所有词本、笔记与写作将永久删除，无法恢复，是否继续？") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteAccountDialog = false
                        authViewModel.deleteAccount()
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Color.Red)
                ) { Text("确认") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteAccountDialog = false }) { Text("取消") }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = Color.White
        )
    }
    // 修改昵称对话框
    if (showNicknameDialog) {
        // The title depends on whether the current nickname is null or blank. nicknameInput is
        // remembered at screen level, so text typed earlier is still there when the dialog opens
        // again.
        AlertDialog(
            onDismissRequest = { showNicknameDialog = false },
            title = { Text(if (userProfile?.nickname.isNullOrBlank()) "设定昵称" else "修改昵称") },
            text = {
                OutlinedTextField(
                    value = nicknameInput,
                    onValueChange = { nicknameInput = it },
                    label = { Text("昵称") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // 只要不是空字符串就允许提交
                        if (nicknameInput.isNotBlank()) {
                            // Reached only with non-blank input, since the button is disabled
                            // otherwise and the check above repeats the condition. The dialog
                            // closes at once without waiting for the update's outcome.
                            authViewModel.updateUserNickname(nicknameInput)
                            showNicknameDialog = false
                        }
                    },
                    enabled = nicknameInput.isNotBlank() // 仅当输入框不为空时按钮可点
                ) {
                    Text("确认")
                }
            },
            dismissButton = {
                TextButton(onClick = { showNicknameDialog = false }) {
                    Text("取消")
                }
            },
            shape = RoundedCornerShape(24.dp),
            containerColor = Color.White
        )
    }

    // 会员开通底部弹窗
    if (showBottomSheet) {
        // Dismissing by swipe or by tapping outside clears showBottomSheet. The sheet shows the
        // benefits row and the agreement footer; PayOptionItem is not placed inside it.
        ModalBottomSheet(
            onDismissRequest = { showBottomSheet = false },
            containerColor = SavanaBackground,
            tonalElevation = 0.dp,
            dragHandle = { BottomSheetDefaults.DragHandle() }
        ) {
            Column(modifier = Modifier.padding(bottom = 40.dp)) {
                VipBenefitsGrid()
                // The footer only reports a tap on the annotated agreement title, which opens the
                // dialog below.
                AgreementFooter(onAgreementClick = { showMemberAgreement = true })
            }
        }
    }

    // Composed after the sheet so the dialog appears over it. Both agreeing and rejecting just
    // close it, and no other state changes.
    if (showMemberAgreement) {
        MemberAgreementDialog(
            onReject = { showMemberAgreement = false },
            onAgree = {
                showMemberAgreement = false
            }
        )
    }
}

/**
 * One full-width menu row: an icon, a title and a trailing chevron. The whole row triggers
 * onClick.
 */
@Composable
private fun ProfileMenuItem(
    imageVector: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    // clickable comes before padding, so the touch target and ripple cover the vertical padding
    // too, not just the text height.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The title doubles as the icon's content description, so accessibility services read the
        // same label that is shown.
        Icon(
            imageVector = imageVector,
            contentDescription = title,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )

        Spacer(modifier = Modifier.width(16.dp))

        // The weight takes all width left after the icon and spacer, which pushes the chevron to
        // the row's end whatever the title length.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )

        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = "进入",
            tint = Color.Gray
        )
    }
}

/**
 * Shows saved permanent word lists from WordFlashListManager. Tapping a list reports it through
 * onListClick; the caller decides what to show next.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PermanentWordFlashListsScreen(onBack: () -> Unit, onListClick: (WordFlashListInfo) -> Unit) {
    val context = LocalContext.current
    // remember has no key, so the lists are read once when this screen enters composition. Lists
    // saved while it stays visible do not appear until it is composed again.
    val permanentLists = remember { WordFlashListManager.getPermanentLists(context) }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("永久词本", fontWeight = FontWeight.Bold) },
            navigationIcon = { IconButton(onClick = onBack) { Image(painterResource(R.drawable.learnielts), null, Modifier.size(36.dp)) } }        )
    }) { paddingValues ->
        if (permanentLists.isEmpty()) {
            // An empty result shows a centred placeholder message instead of a list.
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("该功能正在进行合规改造") }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each row shows the list name and its createdAt text as stored; no date parsing
                // happens here.
                items(permanentLists) { listInfo ->
                    ListItem(
                        headlineContent = { Text(listInfo.listName, fontWeight = FontWeight.Bold) },
                        supportingContent = { Text(listInfo.createdAt) },
                        leadingContent = { Icon(Icons.Default.Star, null, tint = MaterialTheme.colorScheme.primary) },
                        trailingContent = { Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, null, Modifier.size(16.dp)) },
                        modifier = Modifier.clickable { onListClick(listInfo) }
                    )
                    Divider()
                }
            }
        }
    }
}

/**
 * Shows the words of one permanent list, or a placeholder when it has none.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WordFlashListDetailScreen(listInfo: WordFlashListInfo, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed on listInfo, so choosing a different list reloads the words. The lookup goes by
    // listName, so two entries with the same name would show the same words.
    val words = remember(listInfo) { WordFlashListManager.getWordsForList(context, listInfo.listName) }

    Scaffold(topBar = {
        TopAppBar(title = { Text(listInfo.listName) },
            navigationIcon = { IconButton(onClick = onBack) { Image(painterResource(R.drawable.learnielts), null, Modifier.size(36.dp)) } }        )
    }) { paddingValues ->
        if (words.isEmpty()) {
            // Shown when the lookup returns an empty list.
            Box(Modifier.fillMaxSize().padding(paddingValues), Alignment.Center) { Text("这个单词本是空的") }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(paddingValues), contentPadding = PaddingValues(16.dp)) {
                items(words) { word ->
                    ListItem(
                        headlineContent = { Text(word, fontWeight = FontWeight.Bold) }
                    )
                    Divider()
                }
            }
        }
    }
}

/**
 * A tappable plan card with title, description and price. isRecommended picks the accent colour
 * and adds a badge.
 */
@Composable
fun PayOptionItem(title: String, price: String, desc: String, isRecommended: Boolean = false, onClick: () -> Unit) {
    // 推荐套餐用橙色系，普通套餐用蓝色系
    val accentColor = if (isRecommended) CandyOrange else CandyBlue

    // The card's own elevation is zero, so the only shadow comes from the shadow modifier. It uses
    // the accent colour at 20% alpha as the spot colour, which gives the recommended card an
    // orange tint and others a blue one.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            // --- 彩色投影 ---
            .shadow(
                elevation = 12.dp,
                shape = RoundedCornerShape(24.dp),
                spotColor = accentColor.copy(alpha = 0.2f)
            ),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        // The text column takes the remaining width through its weight, so the price stays at the
        // end and long descriptions wrap instead of pushing it off.
        Row(
            modifier = Modifier
                .padding(16.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. 左侧文字信息（标题与描述）
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = title,
                        color = SavanaText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Only recommended plans get the spacer and the badge, so ordinary titles have
                    // nothing trailing them.
                    if (isRecommended) {
                        Spacer(modifier = Modifier.width(6.dp))
                        Surface(
                            color = CandyPink.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text(
                                text = "🔥 超值推荐",
                                color = SavanaText,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                            )
                        }
                    }
                }
                Text(
                    text = desc,
                    color = SavanaSecondaryText,
                    fontSize = 12.sp
                )
            }

            // 2. 右侧价格
            Text(
                text = price,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = Color(0xFF81C784)
            )
        }
    }
}

/**
 * A fixed row of benefit items, each an icon in a circle with a label below. The list is local, so
 * adding a benefit means adding one more pair here.
 */
@Composable
fun VipBenefitsGrid() {
    // Pair 结构为 [文字, 图标]
    val benefits = listOf(
        "可创建多个学习计划" to Icons.Default.DateRange,
        "体验和制作高性能\nSava格式期刊文件" to Icons.Default.Description
    )
    // 整体布局为 Row，使用 SpaceEvenly 均匀分布各项
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Every column has weight 1, so the row's width is split equally among the items. With two
        // items each gets half, and labels wrap inside that width.
        benefits.forEach { (text, icon) ->
            // 每个子项为图标卡片 + 下方文字
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A. 圆形图标卡片（上方）
                Surface(
                    modifier = Modifier.size(52.dp),
                    shape = CircleShape,
                    color = Color(0xFFFFF3E0)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(
                            imageVector = icon,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = Color(0xFFFF9800)
                        )
                    }
                }
                // B. 间距 10.dp
                Spacer(Modifier.height(10.dp))
                // C. 文字描述（卡片下方）
                Text(
                    text = text,
                    style = MaterialTheme.typography.labelMedium,
                    color = SavanaText,
                    textAlign = TextAlign.Center,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * Agreement sentence in which only the bracketed agreement title reacts to taps.
 */
@Composable
fun AgreementFooter(onAgreementClick: () -> Unit) {
    // 构建带注解的协议文本
    val annotatedText = buildAnnotatedString {
        // The plain prefix has no annotation, so taps on it are ignored by the click handler
        // below.
        append("开通即代表您已阅读并同意")
        // 标记可点击区域的注解标签
        pushStringAnnotation(tag = "AGREEMENT", annotation = "agreement")
        // Styling and annotation are applied to the same characters, so the coloured bold text
        // matches the clickable range exactly. With the 12-character prefix, the title covers
        // offsets 12 to 19.
        withStyle(style = SpanStyle(
            color = Color(0xFF4A90E2),
            fontWeight = FontWeight.Bold
        )) {
            append("《会员服务协议》")
        }
        // Closes the annotation opened by pushStringAnnotation; push and pop must pair up, or any
        // text appended later would carry the tag too.
        pop()
    }

    // 使用 ClickableText，以便 onClick 能识别注解
    ClickableText(
        text = annotatedText,
        style = MaterialTheme.typography.bodySmall.copy(
            color = SavanaSecondaryText,
            textAlign = TextAlign.Center
        ),
        modifier = Modifier.padding(top = 8.dp),
        onClick = { offset ->
            // 点击时通过 offset 查找对应的标签
            annotatedText.getStringAnnotations(tag = "AGREEMENT", start = offset, end = offset)
                .firstOrNull()?.let {
                    // Reached only when the tapped offset falls inside the tagged range. For
                    // example, offset 15 lies within 12 to 19 and calls the callback, while offset
                    // 3 returns an empty list and does nothing.
                    onAgreementClick()
                }
        }
    )
}
