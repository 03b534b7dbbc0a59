/*
 * Tests the map exercise, where the user taps the place being asked for on a campus image 200 by
 * 100 pixels in size. Two UI tests tap at image-pixel coordinates that tapMapAt scales to the
 * node's width on screen, once at full width and once inside a 100dp box. The third test parses
 * the campus hotspot JSON with Gson and checks hotspotAt at the edges of each shape. NATIVE
 * graphics mode and the fixed screen qualifiers let the image decode with real dimensions to tap
 * on.
 */
package com.evvotor.learnielts

import android.app.Application
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.HotspotShape
import com.evvotor.learnielts.data.model.HotspotShapeDeserializer
import com.evvotor.learnielts.data.model.MapHotspotData
import com.evvotor.learnielts.data.model.MapManifestItem
import com.evvotor.learnielts.ui.screen.MapExerciseScreen
import com.evvotor.learnielts.ui.screen.hotspotAt
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.google.gson.GsonBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MapExerciseTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Substring match; true when at least one node contains the text.
     */
    private fun has(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun waitForText(text: String) = compose.waitUntil(10_000) { has(text) }

    // 点地图上某处（图片 200×100 像素坐标）
    private fun tapMapAt(x: Float, y: Float) {
        val node = compose.onNodeWithContentDescription("地图")
        // The node's pixel width divided by the 200-pixel image width gives the scale, used for
        // both axes because the shown height is half the width. For example, a node 800 px wide
        // gives scale 4, so (50, 25) is clicked at (200, 100).
        val scale = node.fetchSemanticsNode().size.width / 200f
        node.performTouchInput { click(Offset(x * scale, y * scale)) }
    }

    // 校园地图：图书馆（矩形）、湖（圆）、体育馆（三角形）依次提问
    @Test
    fun tapsOnTheAskedPlaceCountRightAndOthersWrong() {
        val (user, _) = registerUser("map")
        compose.signIn(user)

        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("地图练习").performScrollTo().performClick()
        waitForText("校园地图")
        compose.onNodeWithText("校园地图").performClick()
        waitForText("请点击：图书馆")
        // 图片解码后按宽度铺满，高度为宽度的一半
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("地图")).fetchSemanticsNodes().singleOrNull()?.size?.height?.let { it > 0 } == true
        }

        // (50, 25) is inside the library. The first tap counts as right and moves on to the lake,
        // so the identical second tap counts as wrong and names the library.
        tapMapAt(50f, 25f)
        waitForText("正确 1 · 错误 0")
        compose.onNodeWithText("正确：图书馆", substring = true).assertExists()
        compose.onNodeWithText("请点击：湖").assertExists()
        tapMapAt(50f, 25f)
        waitForText("正确 1 · 错误 1")
        compose.onNodeWithText("错误：这是图书馆").assertExists()
        // The wrong tap still moved on to the third place, the gym; (50, 80) counts as right for
        // it, and with all three asked the exercise completes.
        tapMapAt(50f, 80f)
        waitForText("正确 2 · 错误 1")
        compose.onNodeWithText("练习完成").assertExists()
    }

    // 地图显示得比原图窄（100dp 宽，原图 200 像素）：点击按原图像素换算，点湖就是湖
    @Test
    fun tapsOnAMapShownNarrowerThanItsPixelsHitTheRightPlace() {
        // Replaces the activity's content with just the screen inside a 100dp-wide box, skipping
        // login and navigation; the manifest item points at the stub's campus map.
        compose.runOnUiThread {
            val auth = AuthViewModel(ApplicationProvider.getApplicationContext<Application>())
            compose.activity.setContent {
                Box(Modifier.width(100.dp)) {
                    MapExerciseScreen(MapManifestItem("校园地图", "https://content.example/maps/campus.json", ""), auth) {}
                }
            }
        }
        waitForText("请点击：图书馆")
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("地图")).fetchSemanticsNodes().singleOrNull()?.size?.height?.let { it > 0 } == true
        }
        // At this width the scale is about half that of the full-width test. Image point (150, 30)
        // must still be read as lying in the lake, so the answer counts as wrong and the message
        // names the lake.
        tapMapAt(150f, 30f)
        waitForText("正确 0 · 错误 1")
        compose.onNodeWithText("错误：这是湖").assertExists()
    }

    // 三种形状按 "type" 解析，各自的点中规则；未知形状报错
    @Test
    fun hotspotShapesParseByTypeAndHitTestTheirArea() {
        // HotspotShapeDeserializer has to be registered for HotspotShape because it chooses the
        // concrete shape from the type field.
        val gson = GsonBuilder().registerTypeAdapter(HotspotShape::class.java, HotspotShapeDeserializer()).create()
        // The stub content file is read by a path relative to the test's working directory.
        val map = gson.fromJson(File("../stubs/content/content.example/maps/campus.json").readText(), MapHotspotData::class.java)
        // Gson keeps the JSON key order, which matches the order the questions are asked in.
        assertEquals(listOf("图书馆", "湖", "体育馆"), map.hotspots.keys.toList())
        // Points one unit apart show that edges count as inside: (90, 40) hits the rectangle's
        // corner and (91, 40) misses it.
        assertEquals("图书馆", map.hotspotAt(90.0, 40.0)?.first)  // 矩形的角上
        assertNull(map.hotspotAt(91.0, 40.0))
        assertEquals("湖", map.hotspotAt(150.0, 49.0)?.first)
        assertNull(map.hotspotAt(165.0, 45.0))                 // 圆的外接正方形内、圆外
        assertEquals("体育馆", map.hotspotAt(50.0, 61.0)?.first)
        assertNull(map.hotspotAt(25.0, 65.0))                  // 三角形的外接矩形内、三角形外
        // An unknown type such as polygon makes parsing throw IllegalArgumentException rather than
        // skip the shape.
        assertThrows(IllegalArgumentException::class.java) {
            gson.fromJson("""{"image_file":"x","hotspots":{"a":[{"type":"polygon"}]}}""", MapHotspotData::class.java)
        }
    }
}
