/*
 * Builds an in-memory index from every dictionary entry on first use; later lookups never touch
 * the database again.
 */
package com.evvotor.learnielts.utils

import android.content.Context
import com.evvotor.learnielts.data.room.DictionaryDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

// 相关词（如变形词）→ 词典中的源词，取自 word_table 的 relatedWords 列
object RelatedWordsManager {
    @Volatile
    private var index: Pair<Set<String>, Map<String, String>>? = null

    /**
     * 词典里有该词时返回它本身；否则返回把它列为相关词的词条；都没有时原样返回。
     */
    fun getRealSourceWord(word: String, context: Context): String {
        // The first call blocks its thread in runBlocking while the whole table loads.
        val (words, sourceOf) = index ?: runBlocking(Dispatchers.IO) {
            val entries = DictionaryDatabase.getInstance(context).dictionaryDao().getAll()
            // Example: entry run with relatedWords "ran, running" maps ran and running to run;
            // when two entries list the same word, the later one wins.
            entries.map { it.word.lowercase() }.toSet() to entries.flatMap { e ->
                e.relatedWords.orEmpty().split(Regex("[^A-Za-z'-]+")).filter { it.isNotBlank() }
                    .map { it.lowercase() to e.word }
            }.toMap()
        }.also { index = it }
        val key = word.trim().lowercase()
        return if (key in words) word.trim() else sourceOf[key] ?: word.trim()
    }
}
