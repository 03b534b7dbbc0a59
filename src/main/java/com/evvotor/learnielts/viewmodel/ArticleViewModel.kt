/*
 * Holds the reading side of the app as StateFlows. These cover home-page lists, the list for the
 * chosen reading category, one open article with its favorite, note and highlight state, whole
 * .sava periodical issues and writing practice. Most network calls first read authViewModel.token
 * and quietly do nothing when it is null. Article detail is read from OSS with STS credentials,
 * falls back to a CDN path, and is written to Room before it is shown. One lazily built ExoPlayer
 * plays article audio and drives _activeSentenceIndex by polling its position.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.LaunchScreenSwitcher
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.data.model.OpenAppWeeklyWordsResponse
import com.evvotor.learnielts.data.model.ShortArticle
import com.evvotor.learnielts.data.model.WritingFeedback
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.remote.WritingSubmissionItem
import com.evvotor.learnielts.data.repository.ArticleRepository
import com.evvotor.learnielts.data.repository.fetchArticleManifest
import com.evvotor.learnielts.data.repository.fetchArticleManifestWithLogging
import com.evvotor.learnielts.data.repository.fetchLatestWeeklyWords
import java.io.File
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSS
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.room.ArticleDao
import com.evvotor.learnielts.data.room.ArticleDetailEntity
import com.evvotor.learnielts.data.room.SavaUserDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import com.evvotor.learnielts.data.model.PageDetail
import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.PeriodicalIssue
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

// 文章、新闻与杂志（由 ArticleViewModelFactory 创建，需要 AuthViewModel 的 token 与内容前缀）
class ArticleViewModel(
    application: Application,
    internal val authViewModel: AuthViewModel
) : AndroidViewModel(application) {
    // 首页：最新文章（1 小时英语清单的第一篇）、头条、新闻、日报与杂志
    internal val _latestArticle = MutableStateFlow<ArticleSnippet?>(null)
    /**
     * The underscored flows are internal, which lets objects handed this view model, such as
     * ShortArticleFetch and ArticleIdCollector, write them; screens read the StateFlow views.
     */
    val latestArticle: StateFlow<ArticleSnippet?> = _latestArticle
    internal val _topNewsArticle = MutableStateFlow<ArticleSnippet?>(null)
    val topNewsArticle: StateFlow<ArticleSnippet?> = _topNewsArticle
    internal val _newsArticles = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val newsArticles: StateFlow<List<ArticleSnippet>> = _newsArticles
    internal val _dailyArticles = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val dailyArticles: StateFlow<List<ArticleSnippet>> = _dailyArticles
    internal val _magazineIssues = MutableStateFlow<List<MagazineIssue>>(emptyList())
    val magazineIssues: StateFlow<List<MagazineIssue>> = _magazineIssues

    // 读取某类清单（群组前缀下）写入 target；未登录时不请求，未激活群组时为空
    private fun fetchManifestInto(category: String, target: (List<ArticleSnippet>) -> Unit) {
        // When not logged in, this returns without calling target, so the list keeps what it had.
        // When logged in without a content prefix, the list is set empty.
        authViewModel.token.value ?: return
        val prefix = authViewModel.contentPrefix.value ?: return target(emptyList())
        viewModelScope.launch(Dispatchers.IO) {
            // The prefix goes directly in front of manifests/ with no separator added, and target
            // runs on the IO thread.
            target(fetchArticleManifestWithLogging(ApiClient.contentUrl("https://content.example/${prefix}manifests/$category.json"), category))
        }
    }

    // 1 小时英语为所有用户共用，不带群组前缀
    fun fetchLatestArticle() {
        viewModelScope.launch(Dispatchers.IO) {
            // Only the first entry is kept; an empty manifest leaves null.
            _latestArticle.value = fetchArticleManifest(ApiClient.contentUrl("https://content.example/manifests/one_hour_english.json")).firstOrNull()
        }
    }

    fun fetchNewsArticles() = fetchManifestInto("news") { _newsArticles.value = it }

    fun fetchDailyArticles() = fetchManifestInto("daily") { _dailyArticles.value = it }

    // 头条为所有用户共用，不带群组前缀
    fun fetchTopNewsArticle() {
        viewModelScope.launch(Dispatchers.IO) {
            val top = fetchArticleManifest(ApiClient.contentUrl("https://content.example/manifests/top_news.json"))
            Log.d("调试-ArticleViewModel", "头条清单 ${top.size} 篇")
            _topNewsArticle.value = top.firstOrNull()
        }
    }

    fun fetchMagazineIssues() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch {
            // A failed request replaces the list with an empty one instead of keeping the old
            // issues.
            _magazineIssues.value = try {
                ApiClient.authService.getMagazineIssues("Bearer $token")
            } catch (e: Exception) {
                Log.e("调试-ArticleViewModel", "获取杂志列表失败", e)
                emptyList()
            }
        }
    }

    // —— 启动阶段：本周词汇、每日短文，以及为下次启动同步的开屏配置 ——
    internal val _shortArticle = MutableStateFlow<ShortArticle?>(null)
    val shortArticle: StateFlow<ShortArticle?> = _shortArticle

    // 本周词汇：url 为开屏配置给的内容地址，否则读最新一期；取不到时为 null
    suspend fun fetchWeeklyWords(url: String? = null): OpenAppWeeklyWordsResponse? =
        if (url == null) articleRepository.getLatestWeeklyWords(authViewModel.token.value.orEmpty())
        else withContext(Dispatchers.IO) { fetchLatestWeeklyWords(ApiClient.contentUrl(url)) }

    // 每日短文：短文清单的第一篇（或开屏配置给的地址），由 ShortArticleFetch 写入 _shortArticle
    suspend fun fetchDailyShort(url: String? = null) {
        // Cleared first so the previous short is not shown while the new one loads; with no
        // manifest entry it stays null.
        _shortArticle.value = null
        val articleUrl = url ?: articleRepository.getShortsManifest(authViewModel.token.value.orEmpty())
            .firstOrNull()?.let { "https://cdn.example/${it.oss_path}" } ?: return
        withContext(Dispatchers.IO) { ShortArticleFetch(ApiClient.contentUrl(articleUrl), this@ArticleViewModel).invoke() }
    }

    // 开屏配置：本次启动用上次同步到缓存目录的那份
    fun launchConfigFromLastTime(cacheDir: File): LaunchScreenSwitcher? =
        runCatching { ApiClient.gson.fromJson(File(cacheDir, LAUNCH_CONFIG_FILE).readText(), LaunchScreenSwitcher::class.java) }.getOrNull()

    // 服务器的开屏配置存入缓存目录，下次启动生效；服务器没有配置时删掉旧的
    suspend fun syncLaunchConfigForNextTime(cacheDir: File): Unit = withContext(Dispatchers.IO) {
        val file = File(cacheDir, LAUNCH_CONFIG_FILE)
        try {
            val request = okhttp3.Request.Builder().url(ApiClient.contentUrl("https://content.example/manifests/launch_screen.json")).build()
            okhttp3.OkHttpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) file.delete() else response.body?.string()?.let { file.writeText(it) }
            }
        } catch (e: Exception) {
            Log.e("调试-ArticleViewModel", "同步开屏配置失败", e)
        }
    }

    // —— 阅读：分类清单、文章详情（OSS 或 CDN → Room）、收藏、笔记与阅读记录 ——
    val articleRepository = ArticleRepository(ApiClient.authService, SavaUserDatabase.getInstance(application).articleDao(), application)
    val articleDao: ArticleDao get() = articleRepository.articleDao
    internal val _articleList = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val articleList: StateFlow<List<ArticleSnippet>> = _articleList
    // 当前阅读分类：清单名、"magazines"（杂志期刊）或 "magazine:<期刊/期号>"
    internal val _readingCategory = MutableStateFlow("")
    val readingCategory: StateFlow<String> = _readingCategory
    internal val _currentArticle = MutableStateFlow<ArticleDetail?>(null)
    val currentArticle: StateFlow<ArticleDetail?> = _currentArticle
    internal val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage
    internal val _isFavorite = MutableStateFlow(false)
    val isFavorite: StateFlow<Boolean> = _isFavorite
    internal val _userNote = MutableStateFlow<String?>(null)
    val userNote: StateFlow<String?> = _userNote
    /**
     * -1 means no sentence is highlighted.
     */
    internal val _activeSentenceIndex = MutableStateFlow(-1)
    val activeSentenceIndex: StateFlow<Int> = _activeSentenceIndex
    internal val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying
    /**
     * Cached OSS client: null until createOssClient succeeds, and replaced each time it does.
     */
    internal val _ossClient = MutableStateFlow<OSS?>(null)

    /**
     * Set inside the lazy initializer, so the stop and release calls can check it without forcing
     * a player into existence.
     */
    private var playerCreated = false

    // 杂志整篇音频（首次播放时创建）
    val exoPlayer: ExoPlayer by lazy {
        ExoPlayer.Builder(application).build().apply {
            playerCreated = true
            addListener(object : Player.Listener {
                override fun onIsPlayingChanged(isPlaying: Boolean) { _isPlaying.value = isPlaying }
            })
        }
    }

    init {
        // 登录/退出时初始化或清空 OSS 客户端与文章状态
        viewModelScope.launch { authViewModel.token.collect(ArticleIdCollector(this@ArticleViewModel)) }
    }

    // 打开某个阅读分类：杂志列期刊，其余读清单（群组前缀下，1 小时英语除外）
    fun openReadingCategory(category: String) {
        _readingCategory.value = category
        // The old list is cleared before loading, so a slow request never shows another category's
        // articles under the new title.
        _articleList.value = emptyList()
        if (category == "magazines") fetchMagazineIssues()
        else viewModelScope.launch { fetchArticleListForCategory(category) }
    }

    // 杂志某一期的文章（issue_key 为 "期刊/期号"）
    fun openMagazineIssue(issue: MagazineIssue) {
        // Without login nothing changes, not even the current category.
        val token = authViewModel.token.value ?: return
        _readingCategory.value = "magazine:${issue.issueKey}"
        _articleList.value = emptyList()
        viewModelScope.launch {
            // Example: issueKey weekly/12 asks for periodical weekly, issue 12; a key with no
            // slash passes the whole key as both.
            _articleList.value = articleRepository.getArticlesForIssue(token, issue.issueKey.substringBefore("/"), issue.issueKey.substringAfter("/"))
        }
    }

    // 用 auth/sts-token 的临时凭证建 OSS 客户端（端点见 ApiClient.ossEndpoint）
    private suspend fun createOssClient(): OSS? {
        val token = authViewModel.token.value ?: return null
        // Null when not logged in or when no STS credentials come back; only a client that was
        // built is stored in _ossClient.
        val sts = articleRepository.getStsToken(token) ?: return null
        val conf = ClientConfiguration().apply { isPathStyleAccessEnable = ApiClient.ossPathStyle }
        return OSSClient(getApplication(), ApiClient.ossEndpoint,
            OSSStsTokenCredentialProvider(sts.accessKeyId, sts.accessKeySecret, sts.securityToken), conf)
            .also { _ossClient.value = it }
    }

    fun initializeOssClient() {
        viewModelScope.launch(Dispatchers.IO) { createOssClient() }
    }

    /**
     * The snippet of the most recent detail request, compared with the shown article when the
     * reader leaves.
     */
    private var readingArticle: ArticleSnippet? = null

    // 文章详情：先读 OSS（articles/{id}.json），没有时读 CDN；同时取收藏状态与笔记
    fun fetchArticleDetail(snippet: ArticleSnippet) {
        readingArticle = snippet
        // Every per-article flag is reset before the request, so nothing from the previous article
        // shows while this one loads.
        _currentArticle.value = null
        _isLoading.value = true
        _errorMessage.value = null
        _isFavorite.value = false
        _userNote.value = null
        val token = authViewModel.token.value
        viewModelScope.launch(Dispatchers.IO) {
            if (token != null) {
                // Favorite state comes from scanning the user's full favorites list for this id.
                _isFavorite.value = articleRepository.getFavoriteArticles(token).any { it.id == snippet.id }
                _userNote.value = articleRepository.getNote(token, snippet.id)?.noteContent
            }
            // Uses the cached client, or else tries to make one; with neither, text is null and
            // the CDN path is taken.
            val oss = _ossClient.value ?: createOssClient()
            val text = oss?.let { client ->
                articleRepository.getArticleContentFromOss(client, ApiClient.OSS_BUCKET, "articles/${snippet.id}.json") { createOssClient() ?: client }
            }
            // Blank text and JSON that fails to parse both count as not found on OSS.
            val fromOss = text?.takeIf { it.isNotBlank() }?.let { runCatching { ApiClient.gson.fromJson(it, ArticleDetail::class.java) }.getOrNull() }
            if (fromOss == null) {
                fetchArticleDetailFromCdn(ApiClient.contentUrl("https://cdn.example/articles/${snippet.id}.json"), snippet)
                return@launch
            }
            // 先存入本地库再显示：显示后的收藏、笔记更新的是这一行
            val isRead = runCatching { articleDao.getArticleById(fromOss.id.toString()).isRead }.getOrDefault(false)
            articleDao.insertArticle(ArticleDetailEntity(fromOss.id.toString(), fromOss.title, fromOss.subtitle, fromOss.summary,
                fromOss.difficultyLevel, fromOss.source, fromOss.coverImageUrl, fromOss.thumbnailUrl, fromOss.publishDate,
                fromOss.audioUrl, content = fromOss.content, isRead = isRead))
            withContext(Dispatchers.Main) { showDetail(fromOss) }
        }
    }

    // fetchArticleDetailFromCdn 的界面状态
    internal fun showHttpFailure(response: okhttp3.Response) { ReportLoadFailure(this, response).execute(); ClearLoading(this).execute() }
    internal fun showParseFailure() = ReportInvalidFormat(this).execute()
    internal fun showDetail(article: ArticleDetail) = PublishArticleDetail(this, article).execute()
    internal fun showDetailMissing() = ReportNotFoundInFile(this).execute()
    internal fun showFetchFailure(e: Exception) = ReportDetailLoadError(this, e).execute()
    internal fun showEmptyState() = ClearLoading(this).execute()

    fun clearErrorMessage() { _errorMessage.value = null }

    // 我的收藏 / 阅读足迹：本地库里的收藏与已读文章，进入页面时先与服务器同步
    val favoriteArticles: Flow<List<ArticleDetailEntity>> by lazy { articleDao.getAllFavoriteArticles() }
    val readHistory: Flow<List<ArticleDetailEntity>> by lazy { articleDao.getAllReadArticles() }

    fun refreshFavorites() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch { articleRepository.syncFavorites(token) }
    }

    fun refreshReadingHistory() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch { articleRepository.syncReadingStatus(token) }
    }

    // 收藏/取消收藏（articles/{id}/favorite），成功后同步本地库
    fun toggleArticleFavorite(articleId: Long) {
        val token = authViewModel.token.value ?: return
        // The target state is taken from the screen's flag before the call. On failure that flag
        // stays as it was and only an error message is set.
        val newStatus = !_isFavorite.value
        viewModelScope.launch(Dispatchers.IO) {
            val ok = if (newStatus) articleRepository.addFavorite(token, articleId) else articleRepository.removeFavorite(token, articleId)
            if (ok) {
                _isFavorite.value = newStatus
                articleDao.updateFavoriteStatus(articleId.toString(), newStatus)
            } else {
                _errorMessage.value = if (newStatus) "收藏失败" else "取消收藏失败"
            }
        }
    }

    // 笔记先存本地，再存服务器
    fun saveUserNote(articleId: Long, note: String) {
        // The note is shown at once and the local save always runs; the remote save is skipped
        // when not logged in.
        _userNote.value = note
        viewModelScope.launch(Dispatchers.IO) {
            saveUserNoteLocally(articleId, note)
            authViewModel.token.value?.let { saveUserNoteRemotely(it, articleId, note) }
        }
    }

    // 离开文章：停止音频，记为已读并上报阅读量（user/stats/reading-record）
    fun cleanupAndFinalizeRecord() {
        // Checking playerCreated means leaving an article that never played audio does not build a
        // player just to stop it.
        if (playerCreated) exoPlayer.stop()
        _activeSentenceIndex.value = -1
        val article = _currentArticle.value ?: return
        val snippet = readingArticle ?: return
        // The record is skipped when no detail is shown or when it is not the article last opened.
        if (article.id != snippet.id) return
        val token = authViewModel.token.value
        val wordCount = article.content.filter { !it.isHeading }.sumOf { it.sentence.split(" ").size }
        viewModelScope.launch(Dispatchers.IO) {
            // The local read record is always written; the server report, under material name
            // article, needs a token.
            recordReadingRecord(article.id.toString(), article.title)
            if (token != null) articleRepository.submitReadingRecord(token, article.id.toString(), "article", wordCount, article.title)
        }
    }

    // 句子音频预缓存到 VoiceCacheManager 目录（文件名为 URL 的 MD5）
    fun precacheArticleAudio(article: ArticleDetail) {
        val dir = com.evvotor.learnielts.utils.VoiceCacheManager.getVoiceCacheDir(getApplication())
        viewModelScope.launch(Dispatchers.IO) {
            article.content.mapNotNull { it.audioUrl }.forEach { url ->
                val name = java.security.MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
                val file = java.io.File(dir, "$name.mp3")
                if (!file.exists()) runCatching {
                    okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(ApiClient.contentUrl(url)).build()).execute().use { r ->
                        if (r.isSuccessful) r.body?.bytes()?.let { file.writeBytes(it) }
                    }
                }
            }
        }
    }

    fun prepareAndPlayArticleAudio(url: String) {
        // Each call replaces whatever media item was loaded before.
        exoPlayer.setMediaItem(MediaItem.fromUri(ApiClient.contentUrl(url)))
        exoPlayer.prepare()
        exoPlayer.play()
        // 播放中按句子时间高亮当前句
        viewModelScope.launch {
            // Polls every 300 ms until playback ends or the player goes idle.
            while (exoPlayer.playbackState != Player.STATE_ENDED && exoPlayer.playbackState != Player.STATE_IDLE) {
                val pos = exoPlayer.currentPosition
                // A sentence matches when begin_time ≤ position < end_time; e.g. 1000 to 2500
                // matches at 1800 but not at 2500. A missing begin_time never matches, and with no
                // match or no article the index is -1.
                _activeSentenceIndex.value = _currentArticle.value?.content?.indexOfFirst {
                    (it.begin_time ?: Long.MAX_VALUE) <= pos && pos < (it.end_time ?: Long.MAX_VALUE)
                } ?: -1
                delay(300)
            }
        }
    }

    fun togglePlayPause() {
        if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
    }

    fun seekToTime(timeMs: Long) {
        exoPlayer.seekTo(timeMs)
        // After a seek, playback resumes if it was paused.
        if (!exoPlayer.isPlaying) exoPlayer.play()
    }

    override fun onCleared() {
        // Released only if it was built, so clearing the view model never creates a player.
        if (playerCreated) exoPlayer.release()
        super.onCleared()
    }

    // —— 期刊（.sava）：整期读入 currentPeriodical 并存入本地库，页面 PDF 按需解出到 cacheDir ——
    internal val _currentPeriodical = MutableStateFlow<PeriodicalIssue?>(null)
    val currentPeriodical: StateFlow<PeriodicalIssue?> = _currentPeriodical
    /**
     * Starts on first access and then stays active for the view model's lifetime, beginning from
     * an empty set.
     */
    val readArticleIds: StateFlow<Set<String>> by lazy {
        articleDao.getReadArticleIds().asOpenArticleIdsFlow().stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    }

    fun loadSavaFile(path: String, keyPath: String?) {
        _isLoading.value = true
        viewModelScope.launch {
            val issue = articleRepository.loadLocalSavaIssue(path, keyPath, getApplication<Application>().cacheDir)
            // Loading ends as soon as the issue is published; the database save runs afterwards,
            // and only for a non-null issue.
            _currentPeriodical.value = issue
            _isLoading.value = false
            if (issue != null) withContext(Dispatchers.IO) { saveSavaIssueToDbSafe(issue) }
        }
    }

    // (页面截图/预览, 本地 PDF 的 file:// 地址)，没有的一项为空串
    suspend fun getPageUrls(pageDetail: PageDetail?, pageNumber: Int): Pair<String, String> {
        val pdf = getLocalPdfFile(pageNumber)
        return Pair(pageDetail?.pageScreenshotUrl ?: "", pdf?.let { "file://${it.absolutePath}" } ?: "")
    }

    // 当前期第 pageNumber 页的 PDF，解出到 cacheDir；没有该页时为 null
    suspend fun getLocalPdfFile(pageNumber: Int): java.io.File? =
        articleRepository.extractSavaPdf(pageNumber, getApplication<Application>().cacheDir)

    /**
     * A null or false column both map to false.
     */
    fun getFavoriteStatus(articleId: String): Flow<Boolean> = articleDao.getArticleFavoriteStatus(articleId).map { it == true }

    fun getReadStatus(articleId: String): Flow<Boolean> = articleDao.getArticleReadStatus(articleId).map { it == true }

    fun toggleFavorite(article: PeriodicalArticle) {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // Only articles already in the local database can be toggled; otherwise nothing
            // happens.
            articleDao.getArticleById(article.id)?.let { articleRepository.toggleFavorite(token, it) }
        }
    }

    // 期刊文章计入阅读量：本地记为已读，再上报 user/stats/reading-record
    fun submitReadingRecord(articleId: String, materialName: String, wordCount: Int, articleTitle: String) {
        viewModelScope.launch(Dispatchers.IO) {
            // The article is marked read locally even without login; the server report needs a
            // token.
            articleDao.markArticleAsRead(articleId)
            authViewModel.token.value?.let { articleRepository.submitReadingRecord(it, articleId, materialName, wordCount, articleTitle) }
        }
    }

    // 写作练习：题目清单、AI 批改（isLoading 为提交中）与我的作文
    internal val _writingPrompts = MutableStateFlow<List<ArticleSnippet>>(emptyList())
    val writingPrompts: StateFlow<List<ArticleSnippet>> = _writingPrompts
    internal val _writingFeedback = MutableStateFlow<WritingFeedback?>(null)
    val writingFeedback: StateFlow<WritingFeedback?> = _writingFeedback
    internal val _myWritings = MutableStateFlow<List<WritingSubmissionItem>>(emptyList())
    val myWritings: StateFlow<List<WritingSubmissionItem>> = _myWritings

    fun fetchWritingPrompts() = fetchManifestInto("writing") { _writingPrompts.value = it }

    // 提交作文并取回批改；onResult(true) 表示已拿到批改结果
    fun submitWritingForCorrection(promptId: Long, content: String, onResult: (Boolean) -> Unit) {
        // Without login, onResult(false) is called at once on the calling thread.
        val token = authViewModel.token.value ?: return onResult(false)
        viewModelScope.launch {
            // isLoading is the same flag the article detail uses, so both screens see this
            // submission as loading.
            _isLoading.value = true
            val feedback = articleRepository.submitWritingAndGetCorrection(token, promptId, content)
            // A failed correction leaves the previous feedback in place.
            if (feedback != null) _writingFeedback.value = feedback
            _isLoading.value = false
            onResult(feedback != null)
        }
    }

    fun fetchMyWritings() {
        val token = authViewModel.token.value ?: return
        viewModelScope.launch { _myWritings.value = articleRepository.getMyWritings(token) }
    }

    /** 取 URL 的路径（去掉开头的 '/'）作对象键；格式不对或路径为空时返回 null */
    fun extractObjectKeyFromUrl(url: String): String? =
        runCatching { java.net.URL(url).path.takeIf { it.isNotEmpty() }?.substring(1) }.getOrNull()

    private companion object {
        // Shared by launchConfigFromLastTime and syncLaunchConfigForNextTime, so the writer and
        // the reader use the same file.
        const val LAUNCH_CONFIG_FILE = "launch_screen_config.json"
    }
}
