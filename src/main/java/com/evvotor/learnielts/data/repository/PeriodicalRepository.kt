/*
 * Keeps a local catalog of periodical items and their downloaded files. The import helpers fetch
 * sources, trade a token for a source's real URL, and ask the download manager to fetch a manifest
 * for a source's URL and id. getMergedPeriodicals then reads the imported manifests from the
 * manifest directory and flags each item by whether its .sava file exists in filesDir. The
 * download and delete methods pass every manifest-supplied file name through resolveInFilesDir,
 * and all file work runs on Dispatchers.IO.
 */
package com.evvotor.learnielts.data.repository

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.evvotor.learnielts.data.model.PeriodicalSource
import com.evvotor.learnielts.data.model.RemotePeriodicalItem
import com.evvotor.learnielts.data.model.SourceVerifyRequest
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.utils.FileDownloadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PeriodicalRepository(
    private val authService: AuthService,
    private val downloadManager: FileDownloadManager,
    private val context: Context
) {
    // --- Helper functions for Import flow ---
    suspend fun fetchSources(token: String) = authService.getPeriodicalSources(token)
    
    /**
     * Sends the source id and the user-supplied token in the request body, while authToken goes as
     * the call's first argument, and returns only the realUrl field of the reply.
     */
    suspend fun verifySource(token: String, sourceId: Int, authToken: String): String {
        val req = SourceVerifyRequest(sourceId, token)
        val res = authService.verifySourceToken(authToken, req)
        return res.realUrl
    }
    
    /**
     * Returns false without any network call when the source has no URL; otherwise success means
     * downloadManifest returned non-null.
     */
    suspend fun importSource(source: PeriodicalSource): Boolean {
        val url = source.url ?: return false
        val id = source.id
        return downloadManager.downloadManifest(url, id) != null
    }

    suspend fun getMergedPeriodicals(): List<Pair<RemotePeriodicalItem, Boolean>> = withContext(Dispatchers.IO) {
        val mergedList = mutableListOf<Pair<RemotePeriodicalItem, Boolean>>()
        val gson = Gson()
        
        val manifestDir = downloadManager.getManifestDir()
        // listFiles returns null if the directory is missing or unreadable, so that case yields an
        // empty list of items.
        val manifestFiles = manifestDir.listFiles { _, name -> name.startsWith("imported_manifest_") && name.endsWith(".json") } ?: emptyArray()
        
        // Read all local items from manifests
        val allLocalItems = mutableListOf<RemotePeriodicalItem>()
        for (file in manifestFiles) {
            // A manifest that fails to read or parse is skipped, and items from the other
            // manifests are still merged.
            try {
                val json = file.readText()
                val type = object : TypeToken<List<RemotePeriodicalItem>>() {}.type
                val items: List<RemotePeriodicalItem> = gson.fromJson(json, type)
                allLocalItems.addAll(items)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        // Remove duplicates by file name
        val uniqueLocalItems = allLocalItems.distinctBy { it.savaFileName }

        // The downloaded flag is a plain name match against .sava files at the top level of
        // filesDir, not a content check.
        val existingSavaFiles = context.filesDir.list { _, name -> name.endsWith(".sava") }?.toSet() ?: emptySet()
        
        for (item in uniqueLocalItems) {
            val isDownloaded = existingSavaFiles.contains(item.savaFileName)
            mergedList.add(Pair(item, isDownloaded))
        }
        
        // Sort descending by publication date
        mergedList.sortByDescending { it.first.publicationDate }
        
        return@withContext mergedList
    }

    /**
     * Accepts a name only if its canonical path lies strictly below filesDir; for example "../x"
     * resolves outside and gives null, and "." resolves to filesDir itself, which fails the
     * separator check.
     */
    private fun resolveInFilesDir(name: String): File? {
        val base = context.filesDir.canonicalFile
        val target = File(base, name).canonicalFile
        return if (target.path.startsWith(base.path + File.separator)) target else null
    }

    /**
     * The key file is fetched only after the .sava download succeeds, and its outcome is ignored,
     * so true means only that the .sava file arrived.
     */
    suspend fun downloadPeriodicalResources(item: RemotePeriodicalItem, onProgress: (Float) -> Unit): Boolean = withContext(Dispatchers.IO) {
        val savaFile = resolveInFilesDir(item.savaFileName) ?: return@withContext false
        val savaSuccess = downloadManager.downloadFile(item.savaUrl, savaFile, onProgress)
        if (!savaSuccess) return@withContext false

        item.keyUrl?.takeIf { it.isNotEmpty() }?.let { keyLink ->
            val keyFileName = keyLink.substringAfterLast("/")
            // The key's local name is the URL's last path segment, so ".../keys/a.key" is saved as
            // "a.key".
            val keyFile = resolveInFilesDir(keyFileName)
            if (keyFile != null) downloadManager.downloadFile(keyLink, keyFile)
        }
        return@withContext true
    }

    suspend fun deletePeriodicalResources(item: RemotePeriodicalItem): Boolean = withContext(Dispatchers.IO) {
        val savaFile = resolveInFilesDir(item.savaFileName)
        // Gives false when the name is rejected, the file is absent, or delete fails.
        val savaDeleted = if (savaFile != null && savaFile.exists()) savaFile.delete() else false

        item.keyUrl?.takeIf { it.isNotEmpty() }?.let { keyLink ->
            val keyFileName = keyLink.substringAfterLast("/")
            val keyFile = resolveInFilesDir(keyFileName)
            if (keyFile != null && keyFile.exists()) keyFile.delete()
        }

        // Reports only the .sava deletion; the key file's deletion result does not affect it.
        return@withContext savaDeleted
    }
}
