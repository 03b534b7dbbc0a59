/*
 * Shows a word star map drawn by a local HTML page inside a WebView, with loading and background
 * music driven by StarMapViewModel flows. Data loading starts from item or info, and the screen
 * then waits on three signals: the coordinates JSON, a non-empty status collection, and the view
 * model's WebView-ready flag. Once all three are present, the two data sets are merged into one
 * JSON object and passed to the page's renderStarMap. Separately, one randomly chosen music URL is
 * cached locally and looped through a remembered MediaPlayer, which is released when the screen
 * leaves composition. Until rendering is ready, or after a WebView error, a full-screen status
 * overlay covers the page.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.media.MediaPlayer
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.Gson
import com.evvotor.learnielts.data.model.WordStarMapItem
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.utils.StarMapBgmCacheManager
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import com.evvotor.learnielts.viewmodel.StarMapViewModel
import com.evvotor.learnielts.viewmodel.ViewModelFactory

@Composable
fun StarMapVisualizationScreen(
    item: WordStarMapItem? = null,
    info: PlanInfo? = null,
    authViewModel: AuthViewModel,
    dictionaryViewModel: DictionaryViewModel
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    // The factory lambda runs only when no StarMapViewModel exists yet for the current
    // ViewModelStoreOwner, so the authViewModel given on later recompositions is not passed in
    // again.
    val viewModel: StarMapViewModel = viewModel(
        factory = ViewModelFactory { StarMapViewModel(application, authViewModel) }
    )

    val wordCoordinatesJson by viewModel.wordCoordinatesJson.collectAsState()
    val wordStatuses by viewModel.wordStatuses.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()

    // 1. 从 ViewModel 获取 WebView 是否就绪的状态
    val isWebViewReady by viewModel.isWebViewReady.collectAsState()

    val isCoordsJsonReady by viewModel.isCoordsJsonReady.collectAsState()
    val isStatusesReady by viewModel.isStatusesReady.collectAsState()


    //bgm
    // 1. 获取背景音乐列表的 StateFlow
    val bgmUrls by viewModel.bgmUrls.collectAsState()
    // 2. 创建一个可以在 Composable 中保持状态的 MediaPlayer 实例
    val mediaPlayer = remember { MediaPlayer() }

    // 这个状态将用来接收我们的 WebView 是否加载失败
    val isWebViewError by viewModel.isWebViewError.collectAsState()

    // The Unit key makes this effect run once per composition lifetime, so the player is stopped
    // and released exactly once, when the screen is disposed; after release() the instance cannot
    // be used again.
    DisposableEffect(Unit) {
        onDispose {
            // 在 Composable 离开屏幕时，停止并释放 MediaPlayer
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
            mediaPlayer.release()
        }
    }

    // 3. 在背景音乐URL列表加载后，处理播放逻辑.
    LaunchedEffect(bgmUrls) {
        // 只有在列表不为空时才执行
        if (bgmUrls.isNotEmpty()) {
            // 3. 随机选择一个 URL
            val randomUrl = bgmUrls.random()

            // 4. 使用我们的管理器来获取或下载文件
            StarMapBgmCacheManager.getOrDownloadBgm(context, randomUrl) { localFile ->
                if (localFile != null) {
                    // 5. 如果文件准备好，设置 MediaPlayer 并播放
                    try {
                        // Playback reads the file that StarMapBgmCacheManager has already cached,
                        // not the remote URL; a null file skips playback entirely.
                        mediaPlayer.setDataSource(localFile.absolutePath)
                        mediaPlayer.isLooping = true // 设置循环播放
                        // 使用 prepareAsync 和 OnPreparedListener 实现非阻塞的准备过程，更流畅
                        mediaPlayer.prepareAsync()
                        // start() runs only once asynchronous preparation has finished, and
                        // because isLooping is true, the track repeats until onDispose stops it.
                        mediaPlayer.setOnPreparedListener {
                            it.start()
                        }
                    } catch (e: Exception) {
                        // Any setup exception is only logged, so the screen keeps working without
                        // music.
                        Log.e("调试-StarMapBGM", "MediaPlayer setup failed", e)
                    }
                }
            }
        }
    }

    // 这个状态持有 WebView 实例的引用，以便在 Composable 外部访问它
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 触发数据加载
    LaunchedEffect(key1 = item, key2 = info) {

        // item takes precedence over info, and nothing is loaded when both are null. Because the
        // effect is keyed on both, changing either one reruns the load and also fetches the music
        // list again.
        if (item != null) viewModel.loadStarMapData(item)
        else if (info != null) viewModel.loadStarMapDataForPlan(info)

        // 调用 ViewModel 中的 Get 函数，以获取背景音乐的 URL 列表
        viewModel.fetchStarMapBgm()
    }

    // 当坐标和状态都准备好时，向 WebView 发送数据
    LaunchedEffect(key1 = wordCoordinatesJson, key2 = wordStatuses, key3 = isWebViewReady) {
        // 只有当 coordsJson、statuses 都准备好，【并且】WebView 已报告准备就绪且实例已创建时，才执行
        if (wordCoordinatesJson != null && wordStatuses.isNotEmpty() && isWebViewReady && webViewRef.value != null) {
            // Gson parses into an untyped List of maps, in which numbers become Double, so a
            // coordinate such as {"x":3} is re-serialized below as {"x":3.0}.
            val coordinates = Gson().fromJson(wordCoordinatesJson!!, List::class.java)
            val finalJsonData = mapOf(
                "coordinates" to coordinates,
                "statuses" to wordStatuses
            )
            // The JSON is inlined directly as the JavaScript argument, so the page receives an
            // object literal such as renderStarMap({"coordinates":[...],"statuses":...}) and not a
            // string.
            val jsonToSend = Gson().toJson(finalJsonData)

            // 增加日志，方便调试
            Log.d("调试-StarMap-WebView", "✅ All conditions met. Sending final JSON to JS: ${jsonToSend.take(500)}")

            // 在主线程上执行 JavaScript
            webViewRef.value?.post {
                // evaluateJavascript must run on the WebView's UI thread, and the null callback
                // discards any return value. Because this effect reruns whenever any of its keys
                // changes, renderStarMap can be called again with updated statuses.
                webViewRef.value?.evaluateJavascript("javascript:renderStarMap($jsonToSend);", null)
            }
        } else {
            Log.d("调试-StarMap-WebView", "Waiting for all conditions... coordsJson=${wordCoordinatesJson != null}, statuses=${wordStatuses.isNotEmpty()}, isWebViewReady=$isWebViewReady")
        }
    }

    // Children are stacked in order, so the overlays declared after the AndroidView cover the
    // WebView.
    Box(modifier = Modifier.fillMaxSize()) {
        // AndroidView 用来承载 WebView
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    webViewClient = object : WebViewClient() {

                        // This only asks the page to run init(); isWebViewReady is not changed in
                        // this method and is read from the view model.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            Log.d("调试-StarMap-WebView", "✅ WebView onPageFinished called. Setting isWebViewReady to true.")
                            // 页面加载完成后调用 JS 的 init() 来启动渲染
                            view?.evaluateJavascript("javascript:init();", null)
                        }
                    }

                    webChromeClient = WebChromeClient()

                    // JavaScript is required for init(), renderStarMap and the bridge, and DOM
                    // storage lets the page use localStorage.
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true // 开启DOM存储
                    // Exposes WebAppInterface to the page as the global AndroidInterface, giving
                    // page scripts a path into the three view models. It is registered before
                    // loadUrl so that it is already present on the page being loaded.
                    addJavascriptInterface(
                        WebAppInterface(
                            context,
                            dictionaryViewModel,
                            authViewModel,
                            viewModel),
                        "AndroidInterface"
                    )
                    // The factory runs once, so this reference is set a single time and lets the
                    // data effect reach the WebView from outside the AndroidView.
                    webViewRef.value = this

                    // 加载本地HTML文件
                    loadUrl("file:///android_asset/star_renderer.html")
                }
            },
            modifier = Modifier.fillMaxSize()
        )

        // ✅ 5. 显示更详细的加载状态
        if (!(isCoordsJsonReady && isStatusesReady && isWebViewReady) && !isWebViewError) {
            // 传递所有状态给Composable
            LoadingStatusOverlay(isCoordsJsonReady, isStatusesReady, isWebViewReady,isWebViewError)
        }


        // 如果加载失败 用来提供更清晰的用户提示
        if (isWebViewError) {
            // 前两项显示完成，渲染引擎一项显示失败
            LoadingStatusOverlay(
                isCoordsReady = true,
                isStatusesReady = true,
                isEngineReady = false,
                isError = true
            )
        }

    }
}
/**
 * A translucent black layer that absorbs the view behind it and lists three readiness rows. In
 * error mode the spinner is hidden, the third row shows failure, and an extra hint line follows;
 * the caller passes true for the first two rows in that case.
 */
@Composable
fun LoadingStatusOverlay(
    isCoordsReady: Boolean,
    isStatusesReady: Boolean,
    isEngineReady: Boolean,
    isError: Boolean // 将错误标志传递进来
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The spinner and its 24dp gap appear only while nothing has failed.
            if (!isError) { // 只有在没有错误时才显示加载动画
                CircularProgressIndicator(color = Color.White)
                Spacer(modifier = Modifier.height(24.dp))
            }

            StatusText("正在载入星图坐标...", isCoordsReady)
            StatusText("正在获取单词状态...", isStatusesReady)

            // 根据是否有错误，显示不同的第三行文本
            if (isError) {
                StatusText("准备渲染引擎失败", isDone = false, isFailed = true) // 标记为失败
                Text(
                    text = "您的设备可能暂时不支持此功能",
                    modifier = Modifier.padding(top = 8.dp),
                    color = Color.White.copy(alpha = 0.7f)
                )
            } else {
                StatusText("正在准备渲染引擎...", isEngineReady)
            }
        }
    }
}
// 显示一行状态文本，支持完成、等待和失败状态
@Composable
fun StatusText(text: String, isDone: Boolean, isFailed: Boolean = false) {
    val icon = when {
        isFailed -> "❌ 失败"
        isDone -> "✅ 完成"
        else -> "⏳ 等待中"
    }
    val color = when {
        isFailed -> Color.Red
        isDone -> Color.Green
        else -> Color.White
    }

    Text(
        text = "$text $icon",
        modifier = Modifier.padding(vertical = 4.dp),
        color = color,
        textAlign = TextAlign.Center
    )
}
