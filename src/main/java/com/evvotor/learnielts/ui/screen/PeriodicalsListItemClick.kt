/*
 * Handles a tap on a periodical entry by choosing one of three outcomes: open the downloaded file
 * for VIP users, show a subscription toast for everyone else, or start a download when none is
 * running.
 */
package com.evvotor.learnielts.ui.screen

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.State
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.viewmodel.PeriodicalViewModel
import java.io.File

internal class PeriodicalsListItemClick(
    private val isDownloaded: Boolean,
    private val context: Context,
    private val fileName: String,
    private val onIssueClick: (String) -> Unit,
    private val progress: Float?,
    private val periodicalViewModel: PeriodicalViewModel,
    private val item: RemotePeriodicalItem,
    private val userProfile: State<UserProfile?>,
) : () -> Unit {
    override fun invoke() {
        if (isDownloaded) {
            // A null profile or a null isVip counts as non-VIP, because only an exact true passes
            // the check.
            val isVip = userProfile.value?.isVip == true
            if (isVip) {
                // The path is rebuilt from the app's filesDir plus fileName, and the file's
                // existence is not checked here.
                val file = File(context.filesDir, fileName)
                onIssueClick(file.absolutePath)
            } else {
                Toast.makeText(context, "阅读sava文件需要订阅", Toast.LENGTH_SHORT).show()
            }
        } else if (progress == null) {
            // Start a download only when none is already in progress
            periodicalViewModel.downloadItem(item)
        }
    }
}
