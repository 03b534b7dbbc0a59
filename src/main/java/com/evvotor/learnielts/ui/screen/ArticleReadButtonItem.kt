/*
 * Renders the button at the end of an article that counts it toward reading volume. The caller
 * supplies isRead, which controls whether the button is enabled, its label and its color. On
 * click, the button computes the effective word count and logs it. It then passes a reading record
 * to the view model when one exists and shows a toast with the count.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.getEffectiveWordCount
import com.evvotor.learnielts.viewmodel.ArticleViewModel

@Composable
fun LazyItemScope.ArticleReadButtonItem(
    isRead: Boolean,
    article: PeriodicalArticle,
    articleId: String,
    viewModel: ArticleViewModel?,
    context: Context
) {
    Spacer(modifier = Modifier.height(32.dp))
    // The !isRead check inside onClick repeats the enabled rule, so a click handled while isRead
    // is true does nothing.
    Button(
        onClick = {
            if (!isRead) {
                // 计算文章的有效字数
                val count = article.getEffectiveWordCount()

                Log.d("调试-状态排查", "[UI] 点击'计入阅读量'按钮. ID: $articleId, Count: $count")

                // With a null viewModel nothing is submitted, but the toast below still appears.
                viewModel?.submitReadingRecord(
                    articleId = article.id,
                    materialName = "sava",
                    wordCount = count,
                    articleTitle = article.title ?: ""
                )

                // The toast repeats the submitted count; for example, a count of 350 shows "+350".
                Toast.makeText(context, "已计入阅读量 +$count", Toast.LENGTH_SHORT).show()
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        enabled = !isRead,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (isRead) Color.Gray else MaterialTheme.colorScheme.primary
        )
    ) {
        // The label switches on the same flag as enabled, so the button reads as recorded exactly
        // when it is disabled.
        Text(text = if (isRead) "已记录" else "计入阅读量")
    }
    Spacer(modifier = Modifier.height(48.dp))
}
