package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import com.evvotor.learnielts.data.room.DictionaryDatabase
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import java.util.Locale
import kotlinx.coroutines.runBlocking

// 词典查询（MainActivity 通过 viewModels() 创建）
class DictionaryViewModel(application: Application) : AndroidViewModel(application) {
    private val dao = DictionaryDatabase.getInstance(application).dictionaryDao()

    // 朗读单词用系统 TTS（美式发音）
    private val tts: TextToSpeech = TextToSpeech(application) { status ->
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.US
    }

    /** The whole stored definition (case-insensitive), or null when the word is not in the dictionary. */
    fun getDefinition(word: String): String? = runBlocking { dao.getByWord(word.trim())?.definition }

    /** The phonetic is the part of the definition between the first two slashes, e.g. "/ˈæpəl/". */
    fun getPhonetic(word: String): String? =
        getDefinition(word)?.let { Regex("/([^/]+)/").find(it)?.groupValues?.get(1) }

    // 输入联想：以输入开头的单词及其中文释义
    fun suggestWords(prefix: String): List<Pair<String, String>> = if (prefix.isBlank()) emptyList() else runBlocking {
        dao.getAll().filter { it.word.startsWith(prefix.trim(), ignoreCase = true) }.take(5)
            .map { it.word to (ChineseDefinitionExtractor.extract(it.definition) ?: "") }
    }

    fun playWord(word: String, context: Context) {
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, word)
    }

    override fun onCleared() {
        tts.shutdown()
    }
}
