/*
 * Checks DictionaryViewModel lookups without any UI, and the definition popup's add-to-collection
 * action against the stub backend. The first test only reads the dictionary. The second registers
 * and logs in through ApiClient and stores the token in app_prefs before the view models are
 * created. It presses the popup's neutral button, then idles the main looper until a toast
 * appears, and finally reads the collection back from the server.
 */
package com.evvotor.learnielts

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.data.model.RegisterRequest
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.ui.showDefinitionPopup
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class DictionaryTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun lookupIsCaseInsensitiveAndUnknownWordsHaveNoDefinition() {
        val dict = DictionaryViewModel(app)
        // The capitalised "Apple" yields the same entry as the lowercase form, shown by extracting
        // 苹果 from its definition.
        assertEquals("苹果", ChineseDefinitionExtractor.extract(dict.getDefinition("Apple")))
        assertEquals("ˈæpəl", dict.getPhonetic("apple"))
        // An unknown word gives null, and the extractor turns that null into null rather than
        // failing.
        assertNull(dict.getDefinition("qwertyuiop"))
        assertNull(ChineseDefinitionExtractor.extract(dict.getDefinition("qwertyuiop")))
    }

    @Test
    fun popupAddsTheWordToTheSignedInUsersCollection() = runBlocking {
        StubBackend.start()
        // nanoTime keeps the name unique, so register does not clash with accounts made by earlier
        // tests on the same backend.
        val user = "dict${System.nanoTime()}"
        ApiClient.authService.register(RegisterRequest(user, "secret1"))
        val token = ApiClient.authService.login(user, "secret1").access_token
        // commit writes synchronously, so the token is stored before DictionaryViewModel and
        // AuthViewModel are built below.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", token).commit()
        val dict = DictionaryViewModel(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        showDefinitionPopup(activity, "book", dict.getDefinition("book")!!, dict, AuthViewModel(app))
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // The add completes asynchronously. Each pass idles the main looper so posted callbacks,
        // including the toast, can run, and the loop gives up after 10 s, leaving the assertion to
        // fail.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        assertEquals("已添加到单词本", ShadowToast.getTextOfLatestToast())
        val items = ApiClient.authService.getWordCollection("Bearer $token").items
        // The collection must hold exactly one item, book, with the same definition text the popup
        // was given.
        assertEquals(listOf("book" to dict.getDefinition("book")), items.map { it.word to it.definition })
    }
}
