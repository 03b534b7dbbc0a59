/*
 * Connects the app's screens to three data sources: the remote AuthService, content manifests
 * fetched by URL, and the local ArticleDao database, plus `.sava` periodical files kept in app
 * storage. Most network wrappers add the "Bearer " prefix to the token, catch any exception, log
 * it and return a neutral value (false, null or an empty list), so callers cannot tell a failure
 * from an empty result. The two sync methods compare server read history and favorites with the
 * local database and insert placeholder entities for ids that exist only on the server;
 * fetchFullArticleData later downloads the full article JSON for such an id. The `.sava` methods
 * share currentSavaReader, so loadLocalSavaIssue must run before extractSavaPdf can return a file.
 */
package com.evvotor.learnielts.data.repository

import android.content.Context
import android.provider.OpenableColumns
import android.util.Log
import com.alibaba.sdk.android.oss.OSS
import com.evvotor.learnielts.data.model.ArticleNoteResponse
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.ArticleUrlRequest
import com.evvotor.learnielts.data.model.HistorySyncRequest
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.data.model.OpenAppWeeklyWordsResponse
import com.evvotor.learnielts.data.model.PeriodicalIssue
import com.evvotor.learnielts.data.model.PostResponse
import com.evvotor.learnielts.data.model.ShortArticleSnippet
import com.evvotor.learnielts.data.model.WritingFeedback
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.AuthService
import com.evvotor.learnielts.data.remote.ReadingRecordRequest
import com.evvotor.learnielts.data.remote.WritingSubmissionItem
import com.evvotor.learnielts.data.remote.WritingSubmissionRequest
import com.evvotor.learnielts.data.room.ArticleDao
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.utils.SavaReader
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MultipartBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * authService serves every remote call, articleDao serves local reads and writes, and context is
 * used only for the SharedPreferences in syncReadingStatus; importSavaFile and getLocalPeriodicals
 * take their own Context parameter instead.
 */
class ArticleRepository(
    internal val authService: AuthService,
    val articleDao: ArticleDao,
    private val context: Context
) {
    /**
     * Holds the reader of the single `.sava` issue that is open now; loadLocalSavaIssue closes the
     * old reader and sets a new one, and extractSavaPdf reads pages through it.
     */
    private var currentSavaReader: SavaReader? = null

    /**
     * Chooses the manifest URL by article type: "one_hour_english" always uses the fixed global
     * path and ignores contentPrefix, while every other type needs a non-null contentPrefix.
     */
    suspend fun getArticleManifest(token: String, articleType: String, contentPrefix: String?): List<ArticleSnippet> {
        // The single branch returns early, so only types other than "one_hour_english" reach the
        // group-prefixed path below.
        when (articleType) {
            "one_hour_english" -> {
                // 1 小时英语是所有用户通用的核心数据集，始终从固定路径获取
                Log.d("调试-时序与资源", "正在獲取全域內容 '$articleType'，繞過群組路徑。")
                val url = "https://content.example/manifests/$articleType.json"
                return withContext(Dispatchers.IO) {
                    fetchArticleManifest(ApiClient.contentUrl(url))
                }
            }

        }
        Log.d("调试-时序与资源", "[ArticleRepository] Preparing to fetch '$articleType'. The contentPrefix is currently: '$contentPrefix'")
        // 对于90 Days等需要群组化的内容，使用动态URL
        if (contentPrefix == null) {
            Log.w("调试-时序与资源", "用户未激活群组，无法获取 '$articleType' 清单。")
            // A null prefix means no group is active, so an empty list is returned without any
            // network request.
            return emptyList()
        }

        // The prefix is joined to "manifests" with no separator, so it must carry its own trailing
        // slash; for example, prefix "groups/a/" with type "90_days" gives
        // ".../groups/a/manifests/90_days.json".
        val url = "https://content.example/${contentPrefix}manifests/$articleType.json"
        Log.d("调试-时序与资源", "正在从动态 URL 获取 '$articleType' 清单: $url")
        // The fetch runs on the IO dispatcher because it does blocking network work; the URL first
        // goes through ApiClient.contentUrl.
        return withContext(Dispatchers.IO) {
            fetchArticleManifestWithLogging(ApiClient.contentUrl(url), articleType)
        }
    }

    /**
     * 从 AuthService 获取 STS 令牌。
     */
    suspend fun getStsToken(token: String): AuthService.StsTokenResponse? {
        // Any exception from the service becomes null, so callers must handle a missing token.
        return try {
            authService.getStsToken("Bearer $token")
        } catch (e: Exception) {
            Log.e("调试-Repo", "Failed to get STS token: ${e.message}", e)
            null
        }
    }

    /**
     * 使用 OSS SDK 从 OSS 获取文章内容。
     * @param ossClient 已认证的 OSS 客户端实例。
     * @param bucketName 文章所在的 OSS 存储桶名称。
     * @param objectKey 文章的路径 (例如 "90_days/bath.txt")。
     * @param onAuthExpired 授权过期时用于获取新 OSS 客户端的回调。
     * @return 文章内容字符串。
     */
    suspend fun getArticleContentFromOss(ossClient: OSS, bucketName: String, objectKey: String, onAuthExpired: suspend () -> OSS): String {
        // onAuthExpired is passed through unchanged, so the fetch helper can get a fresh OSS
        // client when authorization expires.
        return withContext(Dispatchers.IO) {
            // A null result becomes an empty string, so callers see missing content and empty
            // content the same way.
            fetchArticleContentFromOss(objectKey, bucketName, ossClient, onAuthExpired) ?: ""

        }
    }


    suspend fun addFavorite(token: String, articleId: Long): Boolean {
        return try {
            // Success means the response message equals exactly "Success"; any other message, or a
            // thrown exception, returns false.
            authService.addFavorite("Bearer $token", articleId).message == "Success"
        } catch (e: Exception) {
            Log.e("调试", "Failed to add favorite for article ID $articleId: ${e.message}", e)
            false
        }
    }

    suspend fun removeFavorite(token: String, articleId: Long): Boolean {
        return try {
            // Follows the same rule as addFavorite: only an exact "Success" message counts.
            authService.removeFavorite("Bearer $token", articleId).message == "Success"
        } catch (e: Exception) {
            Log.e("调试", "Failed to remove favorite for article ID $articleId: ${e.message}", e)
            false
        }
    }

    suspend fun getFavoriteArticles(token: String): List<ArticleSnippet> {
        return try {
            // Returns the server list as is; an empty list on failure looks the same as having no
            // favorites.
            authService.getFavoriteArticles("Bearer $token")
        } catch (e: Exception) {
            Log.e("调试", "Failed to get favorite articles: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun saveNote(token: String, articleId: Long, noteContent: String?): ArticleNoteResponse? {
        return try {
            // noteContent may be null and goes into the request unchanged.
            val request = com.evvotor.learnielts.data.model.ArticleNoteRequest(articleId, noteContent)
            authService.saveNote("Bearer $token", articleId, request)
        } catch (e: Exception) {
            Log.e("调试", "Failed to save note for article ID $articleId: ${e.message}", e)
            null
        }
    }

    suspend fun getNote(token: String, articleId: Long): ArticleNoteResponse? {
        return try {
            // Returns null both on failure and on any exception from the service.
            authService.getNote("Bearer $token", articleId)
        } catch (e: Exception) {
            Log.e("调试", "Failed to get note for article ID $articleId: ${e.message}", e)
            null
        }
    }

    // 获取杂志列表的方法
    suspend fun getMagazineIssues(token: String): List<MagazineIssue> {
        return try {
            // On any error this falls back to an empty list, so the caller sees no issues at all.
            authService.getMagazineIssues("Bearer $token")
        } catch (e: Exception) {
            Log.e("调试", "Failed to get magazine issues: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun getArticlesForIssue(token: String, journalName: String, issueName: String): List<ArticleSnippet> {
        return try {
            // journalName and issueName pass to the service unchanged, and the log names both to
            // help trace a failed issue.
            authService.getArticlesForIssue("Bearer $token", journalName, issueName)
        } catch (e: Exception) {
            Log.e("调试", "Failed to get articles for issue $journalName/$issueName: ${e.message}", e)
            emptyList()
        }
    }

    // 获取最新周词汇表
    suspend fun getLatestWeeklyWords(token: String): OpenAppWeeklyWordsResponse? {
        // The weekly words come from one fixed manifest path shared by all users, not from a
        // group-prefixed path.
        val manifestUrl = "https://content.example/manifests/weekly-words-latest.json"
        Log.d("调试-ArticleRepository", "Fetching latest weekly words directly from CDN: $manifestUrl")
        // 使用已有的 fetchWeeklyWords 函数从该公共 URL 获取和解析数据
        return withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher, and the URL is passed through ApiClient.contentUrl like
            // the other manifest fetches.
            fetchLatestWeeklyWords(ApiClient.contentUrl(manifestUrl))
        }

    }

    /**
     * Only the notes field of the service response is returned; any exception gives an empty list.
     */
    suspend fun getMyNotes(token: String): List<com.evvotor.learnielts.data.remote.MyNoteItem> {
        return try {
            // 使用 authService 实例来调用 API
            authService.getMyNotes("Bearer $token").notes
        } catch (e: Exception) {
            Log.e("调试-笔记", "Failed to get my notes: ${e.message}", e)
            emptyList()
        }
    }

    /**
     * 获取并管理内部的 .sava 存储目录
     */
    internal fun getPeriodicalsDir(context: Context): File {
        // The directory lives under the private filesDir and is created on first use, so later
        // callers can rely on it existing.
        val dir = File(context.filesDir, "imported_periodicals")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * 导入外部选择的 .sava 文件
     */
    suspend fun importSavaFile(context: Context, uri: android.net.Uri): String? = withContext(Dispatchers.IO) {
        // Copies the picked document into the private periodicals directory and returns the
        // absolute path of the copy, or null if the copy throws.
        val dir = getPeriodicalsDir(context)

        // 提取真实文件名
        var fileName = "imported_${System.currentTimeMillis()}.sava"
        // The provider's display name replaces the time-based default name when the provider
        // supplies one.
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex != -1 && cursor.moveToFirst()) {
                // File(it).name keeps only the last path segment, so a name like "a/b/issue.sava"
                // becomes "issue.sava" and stays inside dir; a blank name, "." or ".." keeps the
                // default.
                fileName = cursor.getString(nameIndex)
                    ?.let { File(it).name }
                    ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                    ?: fileName
            }
        }

        // The extension check ignores case, so "issue" becomes "issue.sava" while "Issue.SAVA" is
        // kept as it is.
        if (!fileName.endsWith(".sava", ignoreCase = true)) {
            fileName += ".sava"
        }

        // FileOutputStream truncates an existing file, so importing a second file with the same
        // name overwrites the first.
        val destFile = File(dir, fileName)
        try {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output)
                }
            }
            return@withContext destFile.absolutePath
        } catch (e: Exception) {
            Log.e("调试-ArticleRepo", "Failed to copy sava file: ${e.message}", e)
            return@withContext null
        }
    }

    /**
     * 扫描本地已有的 .sava 期刊列表
     */
    suspend fun getLocalPeriodicals(context: Context): List<Pair<File, PeriodicalIssue>> = withContext(Dispatchers.IO) {
        // Parses every `.sava` file in the private directory with no key file and pairs each file
        // with its issue; a file that throws is logged and skipped, and a null issue is dropped.
        val dir = getPeriodicalsDir(context)
        // 从内部私有目录获取
        val files = dir.listFiles { _, name -> name.endsWith(".sava") } ?: return@withContext emptyList()

        val issues = mutableListOf<Pair<File, PeriodicalIssue>>()
        // 准备封面缓存提取目录
        val cacheBaseDir = File(context.cacheDir, "sava_covers").apply { if (!exists()) mkdirs() }

        for (file in files) {
            try {
                val baseName = file.nameWithoutExtension
                // Each file gets its own cache subfolder named after its base name; for example,
                // "issue.sava" extracts into cacheDir/sava_covers/issue.
                val targetFolder = File(cacheBaseDir, baseName).apply { if (!exists()) mkdirs() }

                // A separate reader is opened for each file and is not stored in
                // currentSavaReader, so scanning does not affect the open issue.
                val reader = SavaReader(file, null)
                try {
                    val issue = reader.readFullIssue(targetFolder)
                    if (issue != null) {
                        issues.add(Pair(file, issue))
                    }
                } finally {
                    // The reader is closed in finally, so it is released even when readFullIssue
                    // throws.
                    reader.close()
                }
            } catch (e: Exception) {
                Log.e("调试-ArticleRepo", "Failed to parse local sava: ${file.name}", e)
            }
        }

        // Orders the list by file modification time, newest first.
        return@withContext issues.sortedByDescending { it.first.lastModified() }
    }

    /**
     * 尝试打开并解析指定的本地 .sava 文件
     */
    suspend fun loadLocalSavaIssue(savaPath: String, keyPath: String?, cacheDir: File): PeriodicalIssue? = withContext(Dispatchers.IO) {
        // Any exception, whether from opening or from reading, is logged and turned into null.
        try {
            // 【关键】释放上一本期刊的锁
            currentSavaReader?.close()

            // 传入 keyPath（可为空）
            val file = File(savaPath)
            // With no keyPath, the reader is built with a null key file.
            val keyFile = if (keyPath != null) File(keyPath) else null
            val reader = SavaReader(file, keyFile)

            // The new reader is stored before reading, so extractSavaPdf can use it as soon as
            // this call succeeds.
            currentSavaReader = reader

            return@withContext reader.readFullIssue(cacheDir)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepo", "Failed to load SAVA file: ${e.message}", e)
            return@withContext null
        }
    }
    /**
     * 抽取 PDF 源文件（可复用的通用抽取器）
     */
    suspend fun extractSavaPdf(pageNumber: Int, cacheDir: File): File? = withContext(Dispatchers.IO) {
        try {
            // Returns null when no issue has been loaded, because the safe call skips extraction.
            return@withContext currentSavaReader?.extractPdfToCache(pageNumber, cacheDir)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepo", "Failed to extract PDF for page $pageNumber: ${e.message}", e)
            return@withContext null
        }
    }

    suspend fun submitWriting(token: String, promptId: Long, content: String): Boolean {
        return try {
            val request = WritingSubmissionRequest(promptId, content)
            // Success is judged only by the HTTP status being 2xx; the response body is ignored.
            val response = authService.submitWriting("Bearer $token", request)
            // 检查HTTP状态码是否成功（2xx）
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to submit writing: ${e.message}", e)
            false
        }
    }
    suspend fun submitWritingAndGetCorrection(token: String, promptId: Long, content: String): WritingFeedback? {
        return try {
            val request = WritingSubmissionRequest(promptId, content)
            // Returns the server's parsed feedback, or null on any exception.
            authService.submitWritingAndGetCorrection("Bearer $token", request)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to submit writing for correction: ${e.message}", e)
            null
        }
    }

    suspend fun getMyWritings(token: String): List<WritingSubmissionItem> {
        return try {
            // Only the submissions list is returned; any exception gives an empty list.
            val response = authService.getMyWritings("Bearer $token")
            response.submissions
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to get user writings: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun createPost(
        token: String,
        title: String,
        content: String,
        tags: String,
        imagePart: MultipartBody.Part?,
        groupId: Int
    ): PostResponse? {
        return try {
            // Each text field is sent as its own text/plain multipart part, as the multipart
            // endpoint expects.
            val titlePart = title.toRequestBody("text/plain".toMediaTypeOrNull())
            val contentPart = content.toRequestBody("text/plain".toMediaTypeOrNull())
            val tagsPart = tags.toRequestBody("text/plain".toMediaTypeOrNull())
            // 将 groupId 也转换为 RequestBody
            val groupIdPart = groupId.toString().toRequestBody("text/plain".toMediaTypeOrNull())

            // imagePart may be null, in which case the post is created without an image.
            authService.createPostWithImage(
                authHeader = "Bearer $token",
                title = titlePart,
                content = contentPart,
                tags = tagsPart,
                groupId = groupIdPart,
                image = imagePart
            )
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to create post: ${e.message}", e)
            null
        }
    }
    suspend fun getPosts(token: String, page: Int = 1): List<PostResponse> {
        return try {
            // page defaults to 1, so callers that pass no page get the first page.
            authService.getPosts("Bearer $token", page) // 传递 page 参数给 service
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to get posts: ${e.message}", e)
            emptyList()
        }
    }

    suspend fun getPostsByTag(token: String, tagName: String): List<PostResponse> {
        return try {
            authService.getPostsByTag("Bearer $token", tagName)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to get posts for tag '$tagName': ${e.message}", e)
            emptyList()
        }
    }

    suspend fun getPostDetail(token: String, postId: Int): com.evvotor.learnielts.data.model.PostDetailResponse? {
        return try {
            // postId is passed through unchanged; on any exception the method returns null instead
            // of a detail object.
            authService.getPostDetail("Bearer $token", postId)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to get post detail for id $postId: ${e.message}", e)
            null
        }
    }

    suspend fun createComment(
        token: String,
        postId: Int,
        content: String,
        imageUrl: String?
    ): com.evvotor.learnielts.data.model.CommentResponse? {
        return try {
            // imageUrl may be null and is passed in the request as is.
            val request = com.evvotor.learnielts.data.model.CommentCreateRequest(content, imageUrl)
            authService.createComment("Bearer $token", postId, request)
        } catch (e: Exception) {
            Log.e("调试-ArticleRepository", "Failed to create comment for post $postId: ${e.message}", e)
            null
        }
    }

    suspend fun likePost(token: String, postId: Int): Boolean {
        return try {
            // Success follows the HTTP status; exceptions give false without being logged.
            authService.likePost("Bearer $token", postId).isSuccessful
        } catch (e: Exception) { false }
    }

    suspend fun unlikePost(token: String, postId: Int): Boolean {
        return try {
            // Works like likePost: the HTTP status decides the result, and exceptions silently
            // give false.
            authService.unlikePost("Bearer $token", postId).isSuccessful
        } catch (e: Exception) { false }
    }
    suspend fun getShortsManifest(token: String): List<ShortArticleSnippet> {
        return withContext(Dispatchers.IO) {
            // Uses a fixed manifest URL that does not depend on a group prefix.
            fetchShortsManifest(ApiClient.contentUrl("https://content.example/manifests/shorts.json"))
        }

    }

    // 提交阅读记录
    suspend fun submitReadingRecord(token: String, resourceId: String, resourceType: String, wordCount: Int, title: String?): Boolean {
        return try {
            // wordCount and the optional title are sent with the resource id and type as one
            // record.
            val request = ReadingRecordRequest(resourceId, resourceType, wordCount, title)
            val response = authService.recordReadingVolume("Bearer $token", request)
            // POST接口在成功时可能没有返回体，我们只关心HTTP状态码
            response.isSuccessful
        } catch (e: Exception) {
            Log.e("调试-ArticleRepo", "Failed to submit reading record: ${e.message}", e)
            false
        }
    }

    /**
     * Fetches only the read history recorded since the server time saved by the last successful
     * sync; on the first run the saved value is null. Any exception leaves the stored time
     * unchanged, so the next run asks for the same time window again.
     */
    suspend fun syncReadingStatus(token: String): Unit = withContext(Dispatchers.IO) {
        try {
            // 1. 读取上次同步时间
            val prefs = context.getSharedPreferences("sync_prefs", Context.MODE_PRIVATE)
            val lastSyncTime = prefs.getString("last_read_sync_time", null)

            Log.d("调试-状态排查", "[Sync] 开始同步. 上次同步时间: $lastSyncTime")

            // 2. 调用 API
            val response = authService.syncReadHistory("Bearer $token", HistorySyncRequest(lastSyncTime))

            // 3. 处理数据
            val newArticles = response.newArticles
            // An empty result still moves the stored time forward, so the next request starts from
            // the new server time.
            if (newArticles.isEmpty()) {
                // 虽然没有新文章变已读，但我们要更新时间戳，表示"这段时间没有缺失记录"
                prefs.edit().putString("last_read_sync_time", response.serverSyncTime).apply()
                Log.d("调试-状态排查", "[Sync] 服务器无新数据，更新时间戳并结束。")
                return@withContext
            }

            // 4. 将本地已存在的文章标记为已读
            val allIds = newArticles.map { it.resourceId }
            // filterExistingIds returns the subset of ids already stored locally; those are only
            // marked as read.
            val existingIds = articleDao.filterExistingIds(allIds)

            if (existingIds.isNotEmpty()) {
                articleDao.markArticlesAsRead(existingIds)
            }

            // Ids found on the server but not stored locally get placeholder rows, so the history
            // list can show them before their content is downloaded.
            val missingArticles = newArticles.filter { it.resourceId !in existingIds }
            if (missingArticles.isNotEmpty()) {
                Log.d("调试-Sync", "[LazyLoad] 发现 ${missingArticles.size} 篇新文章，正在插入本地桩数据...")

                for (item in missingArticles) {
                    // Arguments are positional and must follow the constructor order of
                    // ArticleDetailEntity; isRead is true and readAt is the current time. This
                    // call passes fewer arguments than the favorites stub, so the remaining fields
                    // take their constructor defaults.
                    val stubEntity = ArticleDetailEntity(
                        item.resourceId,
                        item.title ?: "无标题", // 从 API 拿到的标题
                        null,
                        "点击下载完整内容",
                        null,
                        "Sava Cloud",
                        null,
                        null,
                        null,
                        null,
                        null,
                        emptyList(),
                        true,                      // 既然在历史里，那肯定是读过了
                        System.currentTimeMillis() // 同步时间
                    )
                    // Rows are inserted one at a time, one insert per missing article.
                    articleDao.insertArticle(stubEntity)
                }
            }
            // 5. 更新本地 SharedPreferences
            // 只有在网络成功、数据处理完毕后，才更新这个时间戳
            prefs.edit().putString("last_read_sync_time", response.serverSyncTime).apply()

            // apply() writes the new timestamp asynchronously, after all database work has
            // finished.
            Log.d("调试Sync", "Sync completed (Lazy Mode). New time: ${response.serverSyncTime}")

        } catch (e: Exception) {
            Log.e("调试Sync", "Sync failed: ${e.message}", e)
        }
    }

    /**
     * Updates the local database first so the UI reflects the change at once, then uploads the new
     * status; this method itself never reverts the local change.
     */
    suspend fun toggleFavorite(token: String, article: ArticleDetailEntity) {
        // 1. 计算反转后的状态
        val newFavoriteStatus = !article.isFavorited
        val currentTime = System.currentTimeMillis()

        // 2. 立即更新本地数据库 (乐观更新，让 UI 瞬间响应)
        articleDao.updateFavoriteStatus(article.id, newFavoriteStatus, currentTime)

        // 3. 发送 API 请求给服务器 (在后台执行)
        withContext(Dispatchers.IO) {
            // The repository instance is passed so uploadFavoriteStatus can use its members.
            uploadFavoriteStatus(this@ArticleRepository, article, newFavoriteStatus, token)
        }
    }

    /**
     * Always sends a null sync time, so the server returns the full favorites list each time. For
     * example, server ids {1,2,3} with local {2} insert favorite stubs for 1 and 3 and mark 2 as a
     * favorite.
     */
    suspend fun syncFavorites(token: String): Unit = withContext(Dispatchers.IO) {
        try {
            Log.d("调试-收藏", "开始同步收藏列表...")

            // A. 获取服务器收藏列表
            val response = authService.syncFavorites("Bearer $token", HistorySyncRequest(null))
            val serverFavorites = response.favorites
            // Converting to a set removes duplicate ids before the local lookup.
            val serverIds = serverFavorites.map { it.articleId }.toSet()

            // B. 检查本地是否存在 (避免重复插入)
            val existingIds = articleDao.filterExistingIds(serverIds.toList())

            // C. 找出【缺失】的条目 (服务器有，本地无)
            val missingIds = serverIds - existingIds.toSet()

            if (missingIds.isNotEmpty()) {
                Log.d("调试-收藏", "发现 ${missingIds.size} 篇新收藏，插入桩数据...")

                // 逐条构造并插入桩数据 (Stub Entity)
                serverFavorites.filter { it.articleId in missingIds }.forEach { item ->
                    val stub = ArticleDetailEntity(
                        item.articleId,
                        item.title ?: "Synced Favorite", // 后端给了标题就用，没给就占位
                        null,
                        "已收藏，点击下载内容",
                        null,
                        "Sava Cloud",
                        null,
                        null,
                        null,
                        null,
                        null,
                        emptyList(),
                        false,                     // 默认为未读
                        0L,
                        true,                      // 【关键】标记为收藏
                        System.currentTimeMillis() // 收藏时间
                    )
                    // Each stub is unread with readAt 0 and has the favorite flag set with the
                    // current time.
                    articleDao.insertArticle(stub)
                }
            }

            // D. 更新本地已存在条目的收藏状态
            if (existingIds.isNotEmpty()) {
                // Rows that already exist keep their content and are only flagged as favorites.
                articleDao.markFavorites(existingIds)
            }

        } catch (e: Exception) {
            Log.e("调试-收藏", "Favorite sync failed", e)
        }
    }

    /**
     * 按需获取文章的完整数据。
     */
    suspend fun fetchFullArticleData(token: String, articleId: String): Boolean {
        // Returns true only when the server gives a URL for the id and the download does not
        // throw; every other outcome gives false.
        return withContext(Dispatchers.IO) {
            try {
                // 1. 调用接口换取文章的 URL
                val response = authService.lookupArticleUrls("Bearer $token", ArticleUrlRequest(listOf(articleId)))
                // The URL map is keyed by article id; a missing entry means the server has no URL
                // for this article.
                val articleJsonUrl = response.urls[articleId]
                if (articleJsonUrl == null) {
                    Log.e("调试-文章url", "Server returned no URL for article $articleId")
                    return@withContext false
                }

                // 2. 下载并插入详情
                downloadAndInsertArticleMetadata(articleId, articleJsonUrl)

                true // 成功
            } catch (e: Exception) {
                Log.e("调试-文章url", "Failed to lazy fetch article $articleId: ${e.message}")
                false // 失败
            }
        }
    }

    /**
     * Makes a blocking request on the caller's thread, so it must run off the main thread, as
     * fetchFullArticleData does on IO.
     */
    private suspend fun downloadAndInsertArticleMetadata(articleId: String, url: String) {
        try {
            // 1. 下载 JSON
            val client = OkHttpClient()
            val request = Request.Builder().url(ApiClient.contentUrl(url)).build()
            val response = client.newCall(request).execute()

            // A non-2xx response is closed and turned into an IOException such as "HTTP 404",
            // which the outer catch rethrows.
            if (!response.isSuccessful) {
                Log.e("调试-状态排查", "[Sync-DL] ❌ 下载请求失败 Code: ${response.code}")
                response.close()
                throw java.io.IOException("HTTP ${response.code}")
            }

            // A null body gives a null string; Gson returns null for null input, which leads to
            // the branch that only logs.
            val jsonString = response.body?.string()
            Log.d("调试-ServerData", "足迹文章JSON内容: $jsonString")

            Log.d("调试-状态排查", "[Sync-DL] 下载成功 JSON length: ${jsonString?.length}")

            // 2. 解析
            val fullArticle = ApiClient.gson.fromJson(jsonString, ArticleDetailEntity::class.java)
            // A null parse is logged but not thrown, so fetchFullArticleData still returns true in
            // that case.
            if (fullArticle != null) {
                // 使用请求的 ID，并确保状态标记为已读
                val entityToSave = fullArticle.copy(
                    id = articleId,
                    isRead = true, // 补上已读
                    readAt = System.currentTimeMillis() // 更新同步时间
                )

                // 3. 插入数据库
                articleDao.insertArticle(entityToSave)
                Log.d("调试-状态排查", "[Sync-DL] ✅ 成功插入补全的文章 ID: $articleId")
            } else {
                Log.e("调试-状态排查", "[Sync-DL] ❌ 解析失败，Article 对象为空")
            }
        } catch (e: Exception) {
            Log.e("调试-Sync", "Failed to download metadata for $articleId", e)
            // The exception is rethrown so fetchFullArticleData can catch it and report false.
            throw e
        }
    }

}
