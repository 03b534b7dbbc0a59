/*
 * Builds the list of words already debugged. For each saved progress entry it finds the
 * SPEECH_NO_DEBUG list whose key ends the entry's key, reads that raw word file, and keeps as many
 * leading words as the stored index.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import com.evvotor.learnielts.utils.FileHelper

/**
 * 已调试的单词：speech_debug_progress 里每个词表的进度（progress_<分类>_<词表> = 下一个要调试的序号）之前的词，
 * 词序同听写调试设置读 SPEECH_NO_DEBUG 的 raw 词表。
 */
fun loadDebuggedWords(context: Context): List<String> {
    val progress = context.getSharedPreferences("speech_debug_progress", Context.MODE_PRIVATE).all
    return progress.flatMap { (key, index) ->
        val plan = FileHelper.SPEECH_NO_DEBUG.keys.firstOrNull { key.startsWith("progress_") && key.endsWith("_$it") }
        val name = plan?.let { FileHelper.SPEECH_NO_DEBUG[it] } ?: return@flatMap emptyList()
        val id = context.resources.getIdentifier(name.lowercase(), "raw", context.packageName)
        context.resources.openRawResource(id).bufferedReader().useLines { seq ->
            seq.filter { it.isNotBlank() && it.firstOrNull()?.isLetter() == true }.map { it.trim() }.toList()
        }.take(index as? Int ?: 0)
    }.distinct()
}
