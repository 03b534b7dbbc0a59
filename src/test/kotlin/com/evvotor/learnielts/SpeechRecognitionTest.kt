package com.evvotor.learnielts

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.evvotor.learnielts.viewmodel.DictionaryViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SpeechRecognitionTest {
    // 读词填空与朗读练习：识别结果与单词同音也算读对（homophones_list.db）
    @Test
    fun homophonesCountAsTheWord() = runBlocking {
        val dict = DictionaryViewModel(ApplicationProvider.getApplicationContext())
        assertTrue(dict.checkIfHomophones("right", "write"))
        assertTrue(dict.checkIfHomophones("Sea", "see"))
        assertFalse(dict.checkIfHomophones("red", "write"))
        assertFalse(dict.checkIfHomophones("apple", "book"))
        // 两个都不在同音表里的词不算同音
        assertFalse(dict.checkIfHomophones("cat", "dog"))
    }
}
