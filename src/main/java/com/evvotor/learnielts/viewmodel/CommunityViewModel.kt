/*
 * Holds the community screen state: a paged post list, a loading flag and the opened post's
 * detail, each exposed as a read-only StateFlow over a private mutable flow. Each network action
 * reads the token from AuthViewModel, calls ArticleRepository, and writes the result back into
 * these flows. Paging relies on currentPage, isFetching and fetchJob together. fetchPosts appends
 * one page, while refreshPosts and a successful createPost cancel the running fetch, clear the
 * list and restart from page 1. Tag search replaces the list, and the like toggle updates the
 * detail optimistically.
 */
package com.evvotor.learnielts.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.evvotor.learnielts.data.model.PostDetailResponse
import com.evvotor.learnielts.data.model.PostResponse
import com.evvotor.learnielts.data.remote.ApiClient
import com.evvotor.learnielts.data.repository.ArticleRepository
import com.evvotor.learnielts.data.room.SavaUserDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CommunityViewModel(application: Application, private val authViewModel: AuthViewModel) : AndroidViewModel(application) {
    private val userDatabase = SavaUserDatabase.getInstance(application)
    private val articleDao = userDatabase.articleDao()

    /**
     * Built with the application context, which lives as long as this ViewModel's Application.
     */
    private val repository = ArticleRepository(
        authService = ApiClient.authService,
        articleDao = articleDao,
        context = application.applicationContext
    )
    private val _posts = MutableStateFlow<List<PostResponse>>(emptyList())
    val posts: StateFlow<List<PostResponse>> = _posts.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _selectedPost = MutableStateFlow<PostDetailResponse?>(null)
    val selectedPost: StateFlow<PostDetailResponse?> = _selectedPost.asStateFlow()

    /**
     * The next page to request. It advances only after a non-empty page arrives, so an empty page
     * leaves it unchanged and the next call asks for the same page again.
     */
    private var currentPage = 1
    /**
     * Guards against overlapping page loads; it is set and cleared inside the fetch coroutine.
     */
    private var isFetching = false
    /**
     * Keeps the paging coroutine so that refreshPosts and createPost can cancel it.
     */
    private var fetchJob: Job? = null

    /**
     * 强制刷新帖子列表：重置页码并清空现有数据。
     */
    fun refreshPosts() {
        Log.d("调试-帖子", "refreshPosts: 强制刷新。重置页码和列表。")
        // 1. 清空现有数据，让用户立即看到反馈
        fetchJob?.cancel()
        _posts.value = emptyList()
        // 2. 重置页码为第一页
        currentPage = 1
        // 3. 重置请求锁（以防万一）
        isFetching = false
        // 4. 重新加载第一页
        fetchPosts()
    }

    fun fetchPosts() {
        Log.d("调试-帖子", "fetchPosts: 尝试触发。isFetching = $isFetching")
        // Extra calls while a page is in flight are dropped, such as repeated end-of-list
        // triggers.
        if (isFetching) {
            return
        }
        fetchJob = viewModelScope.launch {
            // viewModelScope starts on Dispatchers.Main.immediate. When fetchPosts is called from
            // the main thread, this line runs before fetchPosts returns, so an immediate second
            // call already sees true.
            isFetching = true
            _isLoading.value = true

            // 1. 获取 Token
            val token = authViewModel.token.value
            // Without a token the flags are reset and the current list is left as it is.
            if (token == null) {
                _isLoading.value = false
                isFetching = false
                Log.d("调试-帖子", "fetchPosts: 流程结束。isFetching 重置为 false。")

                return@launch
            }
            Log.d("调试-帖子", "fetchPosts: 正在请求第 $currentPage 页...")

            // 2. 调用仓库方法，传入 Token 和当前的页码
            val newPosts = repository.getPosts(token, currentPage)
            // Throws CancellationException if this job was cancelled during the request, skipping
            // the append and the flag resets below.
            ensureActive()
            Log.d("调试-帖子", "fetchPosts: 请求成功，获取到 ${newPosts.size} 个新帖子。")

            if (newPosts.isNotEmpty()) {
                val oldSize = _posts.value.size // 记录旧大小
                // For example, 20 existing posts plus 10 new ones gives 30, and currentPage goes
                // from 2 to 3.
                _posts.value = _posts.value + newPosts
                currentPage++
                Log.d("调试-帖子", "fetchPosts: 帖子列表已更新。旧大小: $oldSize, 新大小: ${_posts.value.size}")
            }
            _isLoading.value = false
            isFetching = false
            Log.d("调试-帖子", "fetchPosts: 流程结束。isFetching 重置为 false。")

        }
    }
    fun fetchPostById(postId: Int) {
        viewModelScope.launch {
            _isLoading.value = true
            // Clears the previous detail first, so the screen does not show the old post while
            // loading; without a token it stays null.
            _selectedPost.value = null

            val token = authViewModel.token.value
            if (token != null) {
                val post = repository.getPostDetail(token, postId)
                _selectedPost.value = post
            }
            _isLoading.value = false
        }
    }
    /**
     * Replaces the whole list with the tag results; currentPage, isFetching and fetchJob are not
     * touched.
     */
    fun fetchPostsByTag(tagName: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _posts.value = emptyList()

            val token = authViewModel.token.value
            if (token != null) {
                val taggedPosts = repository.getPostsByTag(token, tagName)
                _posts.value = taggedPosts
            }
            _isLoading.value = false
        }
    }
    /**
     * Runs in the caller's coroutine and returns true only when the repository returned a comment.
     * The detail reload is launched separately and is not awaited.
     */
    suspend fun createComment(postId: Int, content: String): Boolean {
        _isLoading.value = true

        val token = authViewModel.token.value
        if (token == null) {
            _isLoading.value = false
            return false
        }

        val newComment = repository.createComment(token, postId, content, null)

        if (newComment != null) {
            fetchPostById(postId)
        }

        _isLoading.value = false
        return newComment != null
    }
    /**
     * 创建新帖子：接受图片 Uri，将其作为 multipart 图片部分，并调用 Repository
     */
    fun createPost(
        title: String,
        content: String,
        tags: String,
        imageUri: Uri?,
        context: Context,
        onResult: (PostResponse?) -> Unit
    ) {
        viewModelScope.launch {
            _isLoading.value = true
            val token = authViewModel.token.value
            val currentProfile = authViewModel.profile.value
            val activeGroupId = currentProfile?.activeContentGroupId
            // Posting needs both a token and the profile's active content group; otherwise the
            // callback receives null.
            if (token == null || activeGroupId == null) {
                Log.e("CommunityViewModel", "用户未登录或未选择任何群组")
                _isLoading.value = false
                onResult(null)
                return@launch
            }
            Log.d("调试-帖子", "createPost: 开始创建帖子...")

            // --- 1. 处理图片文件 (MultipartBody.Part) ---
            val imagePart = if (imageUri != null) {
                // Reads the whole image into memory on the IO dispatcher and sends it as part
                // "image", named post_image.jpg with type image/jpeg. A null stream or any
                // exception sends the post without an image.
                withContext(Dispatchers.IO) {
                    // 读取失败时不附带图片
                    try {
                        val input = context.contentResolver.openInputStream(imageUri)

                        if (input != null) {
                            val requestBody = input.use { it.readBytes() }.toRequestBody("image/jpeg".toMediaType())
                            MultipartBody.Part.createFormData("image", "post_image.jpg", requestBody)
                        } else null
                    } catch (e: Exception) {
                        null
                    }
                }
            } else null
            // -----------------------------------------------------

            // --- 2. 调用仓库方法 ---
            val newPost = repository.createPost(
                token = token,
                title = title,
                content = content,
                tags = tags,
                imagePart = imagePart,
                groupId = activeGroupId
            )
            if (newPost != null) {
                Log.d("调试-帖子", "createPost: 帖子创建成功 (ID: ${newPost.id})。")
                Log.d("调试-帖子", "createPost: 强制重置列表和页码。")

                // The same reset as refreshPosts, so the new post can appear when page 1 reloads.
                fetchJob?.cancel()
                _posts.value = emptyList()
                currentPage = 1
                isFetching = false

                fetchPosts()
            } else {
                Log.e("调试-帖子", "createPost: 帖子创建失败 (repository.createPost 返回 null)")
            }
            _isLoading.value = false
            // Called with the created post or null after the loading flag is cleared; the list
            // reload started above runs on its own.
            onResult(newPost)
        }
    }
    fun toggleLikeStatus(postId: Int) {
        viewModelScope.launch {
            // Acts only when the detail for this same postId is currently shown.
            val token = authViewModel.token.value ?: return@launch
            val currentPost = _selectedPost.value ?: return@launch

            if (currentPost.id != postId) return@launch

            val isLiked = currentPost.isLikedByUser
            // For example, a post with 5 likes that is not yet liked shows 6 likes and liked at
            // once; unliking at 6 shows 5.
            val newLikeCount = if (isLiked) currentPost.likeCount - 1 else currentPost.likeCount + 1

            // 先更新界面，请求失败时恢复原状态
            val updatedPost = currentPost.copy(likeCount = newLikeCount, isLikedByUser = !isLiked)
            _selectedPost.value = updatedPost

            val success = if (isLiked) {
                repository.unlikePost(token, postId)
            } else {
                repository.likePost(token, postId)
            }
            if (!success) {
                // Restores the snapshot taken before the toggle, so any other change to
                // selectedPost made in the meantime is replaced.
                _selectedPost.value = currentPost
            }
        }
    }
}
