/*
 * Checks the avatar flow end to end on a tall screen. It signs in, opens the profile, taps the
 * avatar, and answers the gallery pick with a registered content URI. It then answers the CanHub
 * crop screen with a fixed square and reads the profile from the stub backend. Robolectric's
 * ShadowActivity delivers the activity results, so no real picker or cropper runs. The test passes
 * only if the profile's large avatar URL lies under the backend's uploads path and serves the
 * picked bytes.
 */
package com.evvotor.learnielts

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.canhub.cropper.CropImage
import java.io.ByteArrayInputStream
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// 头像：相册选图 -> 裁剪（CanHub）-> 上传原图与裁剪区域
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class AvatarUploadTest {
    private val base = StubBackend.start()

    @get:Rule(order = 0)
    val freshFactory = freshViewModelFactory()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun croppedAvatarIsUploadedAndTheProfileShowsItsUrl() {
        // nanoTime gives a username that earlier runs did not register.
        val user = "ava${System.nanoTime()}"
        call("POST", "register", """{"username":"$user","password":"secret1"}""")
        // Pulls access_token out of the login JSON. The pattern expects a space after the colon,
        // so it relies on that spacing in the response.
        val token = Regex("\"access_token\": \"([^\"]+)\"")
            .find(call("POST", "login", "username=$user&password=secret1", type = "application/x-www-form-urlencoded"))!!.groupValues[1]
        compose.onNodeWithText("同意并开始").performClick()
        compose.onNode(hasSetTextAction() and hasText("用户名")).performTextInput(user)
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("secret1")
        compose.onNodeWithText("登录").performClick()
        compose.passLaunchStages()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("左滑打开抽屉菜单", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("打开菜单").performClick()
        compose.onNodeWithText("个人中心").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("新同学", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        // 相册返回一张图片
        val picture = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8)
        val original = Uri.parse("content://media/external/images/1")
        val activity = shadowOf(compose.activity)
        // Any read of this URI through the content resolver now yields the eight bytes above.
        shadowOf(compose.activity.contentResolver).registerInputStream(original, ByteArrayInputStream(picture))
        // 头像框：图片加载中（转圈）、失败（🐰👤）或已显示
        val face = hasText("🐰👤") or hasContentDescription("头像") or SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
        // The unmerged tree lets hasAnyDescendant reach the inner node, and onLast takes the last
        // matching clickable node.
        compose.onAllNodes(hasClickAction() and hasAnyDescendant(face), useUnmergedTree = true).onLast().performClick()
        val pick = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(original))
        compose.waitForIdle()

        // 裁剪页返回 1:1 区域
        val crop = activity.nextStartedActivityForResult.intent
        // Passes the original URI, a cropped file and no error. Then come the corners and rect of
        // a 100×100 square from (10,20) to (110,120) inside a 200×200 image, rotation 0 and sample
        // size 1.
        val result = CropImage.ActivityResult(original, Uri.parse("file:///cache/cropped.jpg"), null,
            floatArrayOf(10f, 20f, 110f, 20f, 110f, 120f, 10f, 120f),
            Rect(10, 20, 110, 120), 0, Rect(0, 0, 200, 200), 1)
        activity.receiveResult(crop, Activity.RESULT_OK, Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result))

        // 资料里的头像地址指向刚上传的原图
        compose.waitUntil(10_000) { call("GET", "profile", null, token).contains("\"large\"") }
        val url = Regex("\"large\": \"([^\"]+)\"").find(call("GET", "profile", null, token))!!.groupValues[1]
        assertTrue(url.startsWith(base + "uploads/"))
        // Byte equality shows that the picked original was uploaded, not the cropped file.
        assertArrayEquals(picture, URL(url).readBytes())
    }
}
