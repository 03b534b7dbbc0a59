/*
 * Copies a document chosen by Uri into the periodicals directory under a new timestamped .sava
 * name. It returns the new file's absolute path, or null if the Uri cannot be opened or the copy
 * fails.
 */
package com.evvotor.learnielts.data.repository

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

internal suspend fun importSavaFile(context: Context, uri: Uri, repository: ArticleRepository): String? {
    return try {
        val inputStream: InputStream = context.contentResolver.openInputStream(uri) ?: return null
        inputStream.use { input ->
            val newFileName = "issue_${System.currentTimeMillis()}.sava"
            val newFile = File(repository.getPeriodicalsDir(context), newFileName)
            // Both the output stream and the input stream are closed here.
            FileOutputStream(newFile).use { outputStream ->
                input.copyTo(outputStream)
            }

            newFile.absolutePath
        }
    } catch (e: Exception) {
        android.util.Log.e("调试-ArticleRepo", "Import failed", e)
        null
    }
}
