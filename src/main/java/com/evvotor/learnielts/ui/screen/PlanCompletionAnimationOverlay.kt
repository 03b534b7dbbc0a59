/*
 * Shows a full-screen celebration when a plan is finished: a black overlay holds a WebView that
 * runs a star animation, a fading title, a slowly scrolling letter and a looping background track.
 * A single animationState value drives it all, and effects keyed on it start the music, scroll the
 * text, show the return button and finally fade out and call onAnimationFinished. The star
 * animation starts only once three inputs exist together: the word coordinates JSON from
 * StarMapViewModel, a finished page load and the WebView reference. animationCompletionStep then
 * receives a setter to advance the state. The screen stays awake while the overlay is composed,
 * and the player is released when it leaves.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import android.media.MediaPlayer
import android.util.Log
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.utils.PlanInfo
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.StarMapViewModel
import com.evvotor.learnielts.viewmodel.ViewModelFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun PlanCompletionAnimationOverlay(plan: PlanInfo, onAnimationFinished: () -> Unit) {
    // Stages are compared with >= as well as ==, so the code relies on the ordering of
    // AnimationState values; FADING_OUT is excluded explicitly wherever a >= test decides
    // visibility or playback.
    var animationState by remember { mutableStateOf(AnimationState.IDLE) }
    val coroutineScope = rememberCoroutineScope()
    val view = LocalView.current
    // Keeps the display on while the overlay is shown, since the letter scrolls for 80 seconds
    // without touch input; disposing clears the flag again.
    DisposableEffect(Unit) { view.keepScreenOn = true; onDispose { view.keepScreenOn = false } }

    val application = LocalContext.current.applicationContext as Application
    val authViewModel: AuthViewModel = viewModel()
    // viewModel() caches per owner, so this factory, which hands the shared AuthViewModel to
    // StarMapViewModel, only runs when no instance exists yet.
    val starMapViewModel: StarMapViewModel = viewModel(factory = ViewModelFactory { StarMapViewModel(application, authViewModel) })
    // The JavaScript trigger below waits until this is non-null.
    val coordsJson by starMapViewModel.wordCoordinatesJson.collectAsState()

    var isWebViewPageLoaded by remember { mutableStateOf(false) }
    // Captured from the AndroidView factory so effects outside the view can call into the page.
    var webViewInstance by remember { mutableStateOf(null as WebView?) }
    // Pixel height of the clipped text window; it stays 0 until the first layout, which holds back
    // the scroll effect and sizes the padding spacers.
    var textContainerHeightPx by remember { mutableStateOf(0) }
    val scrollState = rememberScrollState()
    val density = LocalDensity.current

    // The whole overlay drops to 0 over 1.5 s only in FADING_OUT; the 1500 ms delay before
    // onAnimationFinished matches this tween.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (animationState == AnimationState.FADING_OUT) 0f else 1f,
        animationSpec = tween(durationMillis = 1500),
        label = "OverlayAlpha"
    )
    val titleAlpha by animateFloatAsState(
        targetValue = if (animationState >= AnimationState.TITLE_APPEARING && animationState != AnimationState.FADING_OUT) 1f else 0f,
        animationSpec = tween(durationMillis = 2000),
        label = "TitleAlpha"
    )

    val mediaPlayer = remember { MediaPlayer() }
    var isPlayerPrepared by remember { mutableStateOf(false) }
    // Runs once. prepareAsync returns at once, so the player is not ready when this block ends,
    // and readiness is reported through isPlayerPrepared.
    LaunchedEffect(Unit) {
        try {
            mediaPlayer.setDataSource(ApiClient.contentUrl("https://media.example/listens/audios/Canon_in_D.mp3"))
            mediaPlayer.prepareAsync()
            mediaPlayer.isLooping = true
            // Setting isPlayerPrepared also re-runs the playback effect below, whose isPlaying
            // check keeps it from starting a second time after this listener has already started
            // the track.
            mediaPlayer.setOnPreparedListener { mp ->
                isPlayerPrepared = true
                if (animationState >= AnimationState.FADING_IN && animationState != AnimationState.FADING_OUT) {
                    mp.start()
                }
            }
        } catch (e: Exception) { Log.e("MusicPlayer", "Error setting data source", e) }
    }
    // After release the player must not be used, so this dispose must stay tied to the
    // composable's lifetime.
    DisposableEffect(Unit) { onDispose { mediaPlayer.release() } }

    // Keyed on all three inputs so it re-runs as each one arrives, in any order; only the run
    // where all are present fires the page function.
    LaunchedEffect(coordsJson, isWebViewPageLoaded, webViewInstance) {
        if (coordsJson != null && isWebViewPageLoaded && webViewInstance != null) {
            // JSONObject.quote turns the JSON into one quoted, escaped JS string argument, e.g.
            // {"a":1} becomes "{\"a\":1}".
            val escapedJson = "javascript:playCompletionAnimation(${JSONObject.quote(coordsJson)});"
            // post runs the call on the WebView's own thread, which evaluateJavascript requires.
            webViewInstance?.post { webViewInstance?.evaluateJavascript(escapedJson, null) }
            // Launched in the composable's scope rather than this effect's, so a later key change
            // does not cancel the stage sequence; it advances animationState through the given
            // setter.
            coroutineScope.launch { animationCompletionStep(animationStateSetter = { animationState = it }) }
        }
    }

    // Starts only once the body stage is reached and the window has a height; the short delay lets
    // the spacers, sized from that height, be laid out before maxValue is read.
    LaunchedEffect(animationState, textContainerHeightPx) {
        if (animationState == AnimationState.SUBTITLE_AND_BODY_SCROLLING && textContainerHeightPx > 0) {
            delay(100L)
            // Linear over 80 s, so speed depends on size. With a 1000 px window and about 3000 px
            // of text, maxValue is roughly 1000+3000+1000-1000 = 4000 px, which is about 50 px/s.
            scrollState.animateScrollTo(
                value = scrollState.maxValue,
                animationSpec = tween(durationMillis = 80000, easing = LinearEasing)
            )
            // Reached only when the scroll completes; if a key change cancels the effect first,
            // the state does not advance.
            animationState = AnimationState.SCROLL_FINISHED
        }
    }

    // Both stopping and starting the music happen here. Adding isPlayerPrepared as a key lets a
    // late-prepared player still start.
    LaunchedEffect(animationState, isPlayerPrepared) {
        if (animationState == AnimationState.FADING_OUT) {
            // Only stop() depends on isPlaying; the delay and onAnimationFinished always run in
            // FADING_OUT.
            if (mediaPlayer.isPlaying) mediaPlayer.stop(); delay(1500L); onAnimationFinished()
        } else if (animationState >= AnimationState.FADING_IN && isPlayerPrepared) {
            if (!mediaPlayer.isPlaying) mediaPlayer.start()
        }
    }
    // Entering FADING_IN enables playback, and a new plan reloads star data, which changes
    // coordsJson and re-runs the trigger effect.
    LaunchedEffect(plan) { animationState = AnimationState.FADING_IN; starMapViewModel.loadStarMapDataForPlan(plan) }

    // Alpha is applied before the background, so the black backdrop fades out together with its
    // content.
    Box(modifier = Modifier.fillMaxSize().alpha(overlayAlpha).background(Color.Black)) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // The page-load flag gates the JavaScript call, since the page function does
                    // not exist before load.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            isWebViewPageLoaded = true
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        // Forwards page console output to Logcat; returning true marks each
                        // message as handled.
                        override fun onConsoleMessage(consoleMessage: android.webkit.ConsoleMessage?): Boolean {
                            consoleMessage?.let { Log.d("WebViewConsole", "${it.message()} -- From line ${it.lineNumber()} of ${it.sourceId()}") }
                            return true
                        }
                    }
                    settings.apply { javaScriptEnabled = true; domStorageEnabled = true }
                    setBackgroundColor(Color.Black.hashCode())
                    // The factory runs once per AndroidView, so recomposition does not reload the
                    // page.
                    loadUrl("file:///android_asset/star_completion_animation.html")
                }.also { wv -> webViewInstance = wv }
            },
            modifier = Modifier.fillMaxSize()
        )

        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The weights 0.5, 4 and 0.5 split the leftover height, so the text window gets 4 of 5
            // parts.
            Spacer(modifier = Modifier.weight(0.5f))
            Text("你的宇宙，星光璀璨", modifier = Modifier.alpha(titleAlpha), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(modifier = Modifier.height(40.dp))

            // The alpha only hides the window, so it is still measured before its stage. That
            // gives textContainerHeightPx a value before scrolling must begin.
            Box(
                modifier = Modifier.fillMaxWidth().weight(4f).clipToBounds()
                    .onSizeChanged { size -> textContainerHeightPx = size.height }
                    .alpha(if (animationState >= AnimationState.SUBTITLE_AND_BODY_SCROLLING) 1f else 0f)
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(scrollState),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Container-high spacers let the text scroll in from below and fully out at the top
                    Spacer(modifier = Modifier.height(with(density) { (textContainerHeightPx).toDp() }))
                    Text("致，点亮了整片星空的你：", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Left)
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        modifier = Modifier,
                        text = "还记得第一次仰望这片星图时的模样吗？那时，它还是一片广阔而沉寂的宇宙，等待着你去探索。\n\n" +
                            "今天，当你完成最后一个单词的学习后，你会发现——\n\n" +
                            "这片星空，因你的坚持，已被完全点亮！\n\n" +
                            "那些曾经黯淡的星辰，如今都已熠熠生辉。\n\n" +
                            "每一颗被你亲手点亮的星星，都承载着一段独特的记忆：或许是一个清晨的专注，一个深夜的沉思，或是一次豁然开朗的顿悟。\n\n" +
                            "你征服的不是冰冷的词汇，而是在自己的知识宇宙中，亲手绘制了一幅壮丽的星图。这片璀璨，是你毅力最真实、最闪耀的证明。\n\n" +
                            "愿这片由你缔造的星光，永远在你心中闪烁。在你未来需要力量的任何时刻——无论是考场面对挑战，还是在人生的旅途中探索未知——它都将化为你最可靠的指引，照亮你前行的每一段路。\n\n" +
                            "现在，带着你的整片星空，去奔赴更光明的未来吧！\n\n\n\n\n\n\n\n\n" +
                            "愿你得偿所愿，愿你幸福。\n\n" +
                            "星光与你同在",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 18.sp,
                        textAlign = TextAlign.Left,
                        lineHeight = 30.sp
                    )
                    Spacer(modifier = Modifier.height(with(density) { (textContainerHeightPx).toDp() }))
                }
            }
            Spacer(modifier = Modifier.weight(0.5f))
        }

        Box(modifier = Modifier.fillMaxSize().padding(bottom = 60.dp), contentAlignment = Alignment.BottomCenter) {
            AnimatedVisibility(
                visible = animationState == AnimationState.SCROLL_FINISHED,
                enter = fadeIn(animationSpec = tween(1000)),
                exit = fadeOut(animationSpec = tween(500))
            ) {
                // This button is the only exit: FADING_OUT fades the overlay, stops the music and
                // calls onAnimationFinished after 1.5 s, while the button fades out over 0.5 s.
                Button(onClick = { animationState = AnimationState.FADING_OUT }, colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.2f), contentColor = Color.White)) { Text("回到主页") }
            }
        }
    }
}
