/*
 * Wraps the dictionary and homophone Room databases and one system TextToSpeech engine. Lookups
 * run suspend DAO calls inside runBlocking, so callers get plain values but their thread waits for
 * the query. The Chinese meaning and the phonetic are derived from getDefinition again on each
 * call. All speech goes through the shared engine, which onCleared shuts down.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.AndroidViewModel
import com.evvotor.learnielts.data.repository.HomophoneRepository
import com.evvotor.learnielts.data.room.DictionaryDatabase
import com.evvotor.learnielts.data.room.HomophoneDatabase
import com.evvotor.learnielts.utils.ChineseDefinitionExtractor
import java.util.Locale
import kotlinx.coroutines.runBlocking

// 词典查询（MainActivity 通过 viewModels() 创建）
class DictionaryViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Taken once from the database singleton and shared by every lookup below.
     */
    private val dao = DictionaryDatabase.getInstance(application).dictionaryDao()
    /**
     * Lazy, so the homophone database is opened only when checkIfHomophones first runs.
     */
    private val homophones by lazy { HomophoneRepository(HomophoneDatabase.getInstance(application).homophoneDao()) }

    // 朗读单词用系统 TTS（美式发音）
    private val tts: TextToSpeech = TextToSpeech(application) { status ->
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.US
    }

    /** The whole stored definition (case-insensitive), or null when the word is not in the dictionary. */
    fun getDefinition(word: String): String? = runBlocking { dao.getByWord(word.trim())?.definition }

    /** 造句页右侧的中文释义；词典中没有该词或没有中文释义时为 "无释义"。 */
    fun definitionOf(word: String): String = ChineseDefinitionExtractor.extract(getDefinition(word)) ?: "无释义"

    /** The phonetic is the part of the definition between the first two slashes, e.g. "/ˈæpəl/". */
    fun getPhonetic(word: String): String? =
        getDefinition(word)?.let { Regex("/([^/]+)/").find(it)?.groupValues?.get(1) }

    // 输入联想：以输入开头的单词及其中文释义
    fun suggestWords(prefix: String): List<Pair<String, String>> = if (prefix.isBlank()) emptyList() else runBlocking {
        // Loads every entry and filters in memory. The prefix is trimmed and matched without case,
        // and at most five hits are kept in DAO order, so " ap" can keep "apple" and "Apply". A
        // word with no Chinese meaning pairs with an empty string.
        dao.getAll().filter { it.word.startsWith(prefix.trim(), ignoreCase = true) }.take(5)
            .map { it.word to (ChineseDefinitionExtractor.extract(it.definition) ?: "") }
    }

    // 选择题干扰项：随机 3 个其他单词 / 其他单词的完整释义
    fun getRandomDistractorWords(word: String): List<String> = runBlocking { dao.getRandomWordsExcluding(word.trim(), 3) }

    fun getRandomDistractorDefinitions(word: String): List<String> = runBlocking { dao.getRandomDefinitionsExcluding(word.trim(), 3) }

    fun playWord(word: String, context: Context) {
        // QUEUE_FLUSH drops whatever is queued or speaking, and the word doubles as the utterance
        // id.
        tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, word)
    }

    /** 随机一条例句及其序号（sentence 列一行一句），无例句时为 null。 */
    fun getRandomEnglishSentence(word: String): Pair<String, Int>? = runBlocking {
        val sentences = dao.getByWord(word.trim())?.sentence?.lines()?.filter { it.isNotBlank() }.orEmpty()
        // The index counts only non-blank lines: for "A\n\nB" the list is "A", "B", so "B" comes
        // back with index 1.
        if (sentences.isEmpty()) null else sentences.indices.random().let { sentences[it] to it }
    }

    // 先读单词，再排队读例句
    fun playWordAndThenSentence(word: String, sentence: String?, context: Context) {
        playWord(word, context)
        // This has to follow playWord, whose flush clears the queue; QUEUE_ADD then appends the
        // sentence behind the word. Swapped, the flush would cut the sentence off.
        sentence?.let { tts.speak(it, TextToSpeech.QUEUE_ADD, null, "$word-sentence") }
    }

    // 读音识别结果与目标词同音也算对（homophones_list.db）
    suspend fun checkIfHomophones(spoken: String, target: String): Boolean =
        homophones.areHomophones(spoken.trim(), target.trim())

    override fun onCleared() {
        tts.shutdown()
    }
}
