/*
 * Builds and immediately shows a dialog for one looked-up word: a scrollable vertical layout holds
 * a row with the bracketed word and a speaker button, followed by the definition. The speaker
 * button calls dictionaryViewModel.playWord, the neutral button passes the word and definition to
 * authViewModel.addWordToMyWordcollection, and the positive button only closes the dialog.
 */
package com.evvotor.learnielts.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.evvotor.learnielts.viewmodel.AuthViewModel
import com.evvotor.learnielts.viewmodel.DictionaryViewModel

@SuppressLint("SetTextI18n")
fun showDefinitionPopup(
    context: Context, word: String, definition: String,
    dictionaryViewModel: DictionaryViewModel,
    authViewModel: AuthViewModel
) {
    // A ScrollView accepts a single direct child, so everything goes into one inner layout, and
    // long definitions stay reachable.
    val scroll = ScrollView(context)
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(40, 40, 40, 40)
    }

    // 单词 + 喇叭
    val wordLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
    }

    val wordText = TextView(context).apply {
        text = "【$word】"
        textSize = 18f
    }

    val speakerBtn = Button(context).apply {
        text = "🔊"
        textSize = 14f
        setPadding(20, 0, 20, 0)
        setOnClickListener {
            dictionaryViewModel.playWord(word, context)
        }
    }

    wordLayout.addView(wordText)
    wordLayout.addView(speakerBtn)

    val content = TextView(context).apply {
        // The leading newline leaves a blank line between the word row and the definition.
        text = "\n$definition"
        textSize = 16f
    }

    layout.addView(wordLayout)
    layout.addView(content)
    scroll.addView(layout)

    AlertDialog.Builder(context)
        .setTitle("释义")
        .setView(scroll)
        .setPositiveButton("关闭", null)
        .setNeutralButton("添加到单词本", { _, _ ->
            authViewModel.addWordToMyWordcollection(word, definition)
        })
        .show()
}
