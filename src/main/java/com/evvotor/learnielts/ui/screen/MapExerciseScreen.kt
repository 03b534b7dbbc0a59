/*
 * Runs a tap-the-place quiz on a map image. The view model loads hotspot data for the map URL, and
 * the screen prompts for each hotspot name in the order of the hotspots map's keys. Each tap is
 * scaled from displayed size to original image pixels and looked up with hotspotAt, which tests
 * each shape through contains. The question index and the right and wrong counters are plain
 * remembered state, so they reset whenever the screen leaves composition.
 */
package com.evvotor.learnielts.ui.screen

import android.app.Application
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evvotor.learnielts.data.model.HotspotCircle
import com.evvotor.learnielts.data.model.HotspotRectangle
import com.evvotor.learnielts.data.model.HotspotShape
import com.evvotor.learnielts.data.model.HotspotTriangle
import com.evvotor.learnielts.data.model.MapHotspotData
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.MapExerciseViewModel
import com.evvotor.learnielts.viewmodel.MapExerciseViewModelFactory

// 点（图片像素坐标）是否落在热点内；边上算在内
internal fun HotspotShape.contains(x: Double, y: Double): Boolean = when (this) {
    is HotspotRectangle -> x in rect.left..rect.right && y in rect.top..rect.bottom
    is HotspotCircle -> (x - center.x) * (x - center.x) + (y - center.y) * (y - center.y) <= radius * radius
    is HotspotTriangle -> points.size == 3 && run {
        // A triangle needs exactly three points; any other count never contains the point.
        val (a, b, c) = points
        // side is the cross product of edge p→q with the vector p→tap. Its sign tells which side
        // of the edge the point lies on.
        fun side(p: com.evvotor.learnielts.data.model.Point, q: com.evvotor.learnielts.data.model.Point) =
            (q.x - p.x) * (y - p.y) - (q.y - p.y) * (x - p.x)
        // Example: triangle (0,0), (10,0), (0,10) and tap (2,2) give d1=20, d2=60 and d3=20. All
        // are positive, so the tap is inside.
        val d1 = side(a, b)
        val d2 = side(b, c)
        val d3 = side(c, a)
        // Inside means the signs are not mixed. This works for either winding order, and a zero (a
        // point on an edge) counts as inside.
        !((d1 < 0 || d2 < 0 || d3 < 0) && (d1 > 0 || d2 > 0 || d3 > 0))
    }
}

// 点中的地点名及其形状；没点中任何热点为 null
internal fun MapHotspotData.hotspotAt(x: Double, y: Double): Pair<String, HotspotShape>? =
    hotspots.entries.firstNotNullOfOrNull { (name, shapes) -> shapes.firstOrNull { it.contains(x, y) }?.let { name to it } }

/**
 * 地图练习（MAP_EXERCISE）：按热点顺序逐个提示地点名，点地图作答；点中即算对，点错或点空算错，
 * 每题一次机会。点中的热点有解说与音频时显示并播放。
 */
@Composable
fun MapExerciseScreen(map: MapManifestItem, authViewModel: AuthViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Keyed by mapUrl so each map gets its own view model instance and data, instead of reusing
    // the instance of a previously opened map.
    val viewModel: MapExerciseViewModel = viewModel(
        key = map.mapUrl,
        factory = MapExerciseViewModelFactory(context.applicationContext as Application, authViewModel, map.mapUrl)
    )
    val data by viewModel.mapData.collectAsState()
    // Indexes into targets. Once it reaches targets.size, getOrNull yields null and the quiz shows
    // as finished.
    var index by remember { mutableIntStateOf(0) }
    var right by remember { mutableIntStateOf(0) }
    var wrong by remember { mutableIntStateOf(0) }
    var feedback by remember { mutableStateOf<String?>(null) }
    // 图片原始尺寸与显示尺寸，换算点击位置
    var imageSize by remember { mutableStateOf<Size?>(null) }
    var shownSize by remember { mutableStateOf(IntSize.Zero) }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(savanaBackground).verticalScroll(rememberScrollState())) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            Text(map.mapName, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // A local copy of the delegated state lets the null check smart-cast.
        val mapData = data
        if (mapData == null) {
            Text("加载中…", Modifier.padding(16.dp), color = savanaSecondaryText)
            // Leaves the Column early while loading, so no prompt, counters or image are drawn.
            return@Column
        }
        // One prompt per hotspot name, even when a name has several shapes.
        val targets = mapData.hotspots.keys.toList()
        val target = targets.getOrNull(index)
        Text(
            if (target != null) "请点击：$target" else "练习完成",
            Modifier.padding(16.dp),
            style = MaterialTheme.typography.titleMedium
        )
        Text("正确 $right · 错误 $wrong", Modifier.padding(horizontal = 16.dp), color = candyBlue)
        feedback?.let { Text(it, Modifier.padding(16.dp)) }
        AsyncImage(
            // 按原始像素解码，热点坐标以原图像素为准
            model = ImageRequest.Builder(context).data(ApiClient.contentUrl(mapData.imageUrl)).size(coil.size.Size.ORIGINAL).build(),
            contentDescription = "地图",
            contentScale = ContentScale.FillWidth,
            onSuccess = { imageSize = it.painter.intrinsicSize },
            modifier = Modifier.fillMaxWidth()
                .onSizeChanged { shownSize = it }
                .pointerInput(target, imageSize) {
                    // The tap handler is keyed on target and imageSize. It restarts with the new
                    // target after each answer and does nothing until the image reports its
                    // intrinsic size or after the last target.
                    val size = imageSize ?: return@pointerInput
                    if (target == null) return@pointerInput
                    detectTapGestures { tap ->
                        val x = tap.x * size.width / shownSize.width
                        // Scales display pixels to image pixels. Example: an image 1000 px wide
                        // shown 500 px wide maps a tap at x=100 to x=200.
                        val y = tap.y * size.height / shownSize.height
                        // If hotspots overlap, the first name in key order whose shape contains
                        // the point wins.
                        val hit = mapData.hotspotAt(x.toDouble(), y.toDouble())
                        // Counts as right only when the hit hotspot's name equals the prompt. A
                        // hit on another place counts as wrong and names that place.
                        if (hit != null && hit.first == target) {
                            right++
                            feedback = "正确：$target" + (hit.second.explanation?.let { "\n$it" } ?: "")
                        } else {
                            wrong++
                            feedback = if (hit == null) "错误：这里没有地点" else "错误：这是${hit.first}"
                        }
                        // Audio is requested for whatever hotspot was hit, whether right or wrong.
                        // A tap on empty space plays nothing.
                        hit?.let { viewModel.playAudioForHotspot(it.second.audioUrl) }
                        // Every tap advances the question, which gives each place exactly one
                        // attempt.
                        index++
                    }
                }
        )
    }
}
