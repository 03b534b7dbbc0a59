/*
 * Declares the Retrofit contract for the app's backend: each suspend method maps to one HTTP
 * route, and Retrofit generates the code that builds the request and decodes the reply into the
 * declared type. Login, register and WeChat login take no credentials; every other method takes
 * the complete Authorization header value as its first argument, so a caller needs a token before
 * it can use the rest. Methods that return a model type throw when the status is not 2xx. Methods
 * that return Response<Unit> hand back the status, and the caller must check isSuccessful itself.
 */
package com.evvotor.learnielts.data.remote

import com.google.gson.annotations.SerializedName
import com.evvotor.learnielts.data.model.ArticleDetail
import com.evvotor.learnielts.data.model.ArticleNoteRequest
import com.evvotor.learnielts.data.model.ArticleNoteResponse
import com.evvotor.learnielts.data.model.ArticleSnippet
import com.evvotor.learnielts.data.model.ArticleUrlRequest
import com.evvotor.learnielts.data.model.ArticleUrlResponse
import com.evvotor.learnielts.data.model.BaseResponse
import com.evvotor.learnielts.data.model.ChatMessage
import com.evvotor.learnielts.data.model.CommentCreateRequest
import com.evvotor.learnielts.data.model.CommentResponse
import com.evvotor.learnielts.data.model.Conversation
import com.evvotor.learnielts.data.model.DailySessionResponse
import com.evvotor.learnielts.data.model.DailyWords
import com.evvotor.learnielts.data.model.FamiliarWordRequest
import com.evvotor.learnielts.data.model.FamiliarWordsResponse
import com.evvotor.learnielts.data.model.FavoriteRequest
import com.evvotor.learnielts.data.model.FavoriteSyncResponse
import com.evvotor.learnielts.data.model.GenerateUploadUrlRequest
import com.evvotor.learnielts.data.model.GenerateUploadUrlResponse
import com.evvotor.learnielts.data.model.Group
import com.evvotor.learnielts.data.model.GroupCreateRequest
import com.evvotor.learnielts.data.model.GroupDetails
import com.evvotor.learnielts.data.model.GroupJoinRequest
import com.evvotor.learnielts.data.model.HistorySyncRequest
import com.evvotor.learnielts.data.model.HistorySyncResponse
import com.evvotor.learnielts.data.model.LapsedWordsResponse
import com.evvotor.learnielts.data.model.MagazineIssue
import com.evvotor.learnielts.data.model.MasteredWordsResponse
import com.evvotor.learnielts.data.model.Notification
import com.evvotor.learnielts.data.model.OpenAppWeeklyWordsResponse
import com.evvotor.learnielts.data.model.PeriodicalSource
import com.evvotor.learnielts.data.model.PlanCreateRequest
import com.evvotor.learnielts.data.model.PlanProgressResponse
import com.evvotor.learnielts.data.model.PlanResponse
import com.evvotor.learnielts.data.model.PostCreateRequest
import com.evvotor.learnielts.data.model.PostDetailResponse
import com.evvotor.learnielts.data.model.PostResponse
import com.evvotor.learnielts.data.model.RecitationDetail
import com.evvotor.learnielts.data.model.RecitationSnippet
import com.evvotor.learnielts.data.model.RedeemRequest
import com.evvotor.learnielts.data.model.RedeemResponse
import com.evvotor.learnielts.data.model.RegisterRequest
import com.evvotor.learnielts.data.model.ReviewProgressResponse
import com.evvotor.learnielts.data.model.SessionStatus
import com.evvotor.learnielts.data.model.SourceVerifyRequest
import com.evvotor.learnielts.data.model.SourceVerifyResponse
import com.evvotor.learnielts.data.model.SpeechRecognitionResponse
import com.evvotor.learnielts.data.model.SubmitOssForRecognitionRequest
import com.evvotor.learnielts.data.model.TokenResponse
import com.evvotor.learnielts.data.model.TransientRecognitionResponse
import com.evvotor.learnielts.data.model.UserProfile
import com.evvotor.learnielts.data.model.WechatLoginRequest
import com.evvotor.learnielts.data.model.WordStarMapItem
import com.evvotor.learnielts.data.model.WordStatusUpdateRequest
import com.evvotor.learnielts.data.model.WordStatusUpdateResponse
import com.evvotor.learnielts.data.model.WritingFeedback

import kotlin.Unit

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit turns this interface into one implementation that serves every route. It runs suspend
 * methods asynchronously, so a coroutine on the main thread can await them without blocking. The
 * header string goes out exactly as passed: nothing here adds a scheme prefix or refreshes an
 * expired token.
 */
interface AuthService {

    // --- Session & Profile ---
    @GET("is_current_session")
    suspend fun checkSession(@Header("Authorization") auth: String): SessionStatus

    @GET("profile")
    suspend fun getProfile(@Header("Authorization") authHeader: String): UserProfile

    /**
     * Multipart PUT. Each named RequestBody (x, y, width, height) becomes a form part under its
     * annotation's name, and the caller must build each one with its media type. The avatar part
     * has no name in its annotation, so the MultipartBody.Part must carry its own field name and
     * filename.
     */
    @Multipart
    @PUT("users/me/avatar")
    suspend fun uploadAvatar(
        @Header("Authorization") authHeader: String,
        @Part("x") x: RequestBody,
        @Part("y") y: RequestBody,
        @Part("width") width: RequestBody,
        @Part("height") height: RequestBody,
        @Part avatar: MultipartBody.Part
    ): UserProfile

    /**
     * The result is Response<Unit>, so a failed deletion comes back as a non-successful response
     * instead of an exception; callers must inspect it before clearing local state.
     */
    @DELETE("users/me")
    suspend fun deleteAccount(@Header("Authorization") authHeader: String): Response<Unit>

    // --- Planning ---
    @GET("plans")
    suspend fun getPlans(@Header("Authorization") authHeader: String): List<PlanResponse>

    @POST("plans")
    suspend fun createPlan(
        @Header("Authorization") authHeader: String,
        @Body planData: PlanCreateRequest
    ): PlanResponse

    @GET("learning/plan/{plan_id}/progress")
    suspend fun getPlanProgress(
        @Header("Authorization") authHeader: String,
        @Path("plan_id") planId: Int
    ): PlanProgressResponse

    @POST("plans/{plan_id}/animation-played")
    suspend fun markAnimationAsPlayed(
        @Header("Authorization") authHeader: String,
        @Path("plan_id") planId: Int
    ): Response<Unit>

    /**
     * The plan id goes in the query string here, while getPlanProgress puts it in the path. When
     * adding plan-scoped calls, follow whichever form the route uses.
     */
    @GET("learning/daily-session")
    suspend fun getDailySession(
        @Header("Authorization") authHeader: String,
        @Query("plan_id") planId: Int
    ): DailySessionResponse

    /**
     * Decoded as a bare JSON array of strings, not wrapped in a response object.
     */
    @GET("learning/all-interacted-words")
    suspend fun getAllInteractedWords(@Header("Authorization") authHeader: String): List<String>

    @POST("plans/{plan_id}/daily_words")
    suspend fun addDailyWords(
        @Header("Authorization") authHeader: String,
        @Path("plan_id") planId: Int,
        @Body dailyWords: DailyWords
    ): Response<Unit>

    @DELETE("plans/{plan_id}")
    suspend fun deletePlan(
        @Header("Authorization") authHeader: String,
        @Path("plan_id") planId: Int
    ): Response<Unit>

    // --- Review & Familiarity ---
    @GET("learning/review-progress")
    suspend fun getReviewProgress(
        @Header("Authorization") authHeader: String,
        @Query("plan_id") planId: Int
    ): ReviewProgressResponse

    /**
     * The learning/ routes for familiar, lapsed and mastered words take no user id. The
     * users/{user_id} routes below return the same response types for an explicitly chosen user.
     */
    @GET("learning/familiar-words")
    suspend fun getFamiliarWords(@Header("Authorization") authHeader: String): FamiliarWordsResponse

    @GET("learning/lapsed-words")
    suspend fun getLapsedWords(@Header("Authorization") authHeader: String): LapsedWordsResponse

    @GET("learning/mastered-words")
    suspend fun getMasteredWords(@Header("Authorization") authHeader: String): MasteredWordsResponse

    @GET("users/{user_id}/familiar-words")
    suspend fun getUserFamiliarWords(
        @Header("Authorization") authHeader: String,
        @Path("user_id") userId: Int
    ): FamiliarWordsResponse

    @GET("users/{user_id}/lapsed-words")
    suspend fun getUserLapsedWords(
        @Header("Authorization") authHeader: String,
        @Path("user_id") userId: Int
    ): LapsedWordsResponse

    /**
     * The route says graduated-words, but the reply is decoded into the same MasteredWordsResponse
     * as getMasteredWords.
     */
    @GET("users/{user_id}/graduated-words")
    suspend fun getUserGraduatedWords(
        @Header("Authorization") authHeader: String,
        @Path("user_id") userId: Int
    ): MasteredWordsResponse

    @GET("users/{user_id}/plans")
    suspend fun getUserPlans(
        @Header("Authorization") authHeader: String,
        @Path("user_id") userId: Int
    ): List<PlanResponse>

    /**
     * The reply is a JSON object, and JSON object keys are strings. The converter must parse each
     * key into an Int plan id, so a non-numeric key fails the whole decode.
     */
    @GET("users/{user_id}/plan-progress")
    suspend fun getUserPlanProgress(
        @Header("Authorization") authHeader: String,
        @Path("user_id") userId: Int
    ): Map<Int, PlanProgressResponse>

    @POST("learning/familiar-words")
    suspend fun addFamiliarWord(
        @Header("Authorization") authHeader: String,
        @Body request: FamiliarWordRequest
    ): Response<Unit>

    @POST("learning/word-status")
    suspend fun updateWordStatus(
        @Header("Authorization") authHeader: String,
        @Body request: WordStatusUpdateRequest
    ): WordStatusUpdateResponse

    @POST("sentence-voice")
    suspend fun getSentenceVoice(
        @Header("Authorization") authHeader: String,
        @Body request: SentenceVoiceRequest
    ): SentenceVoiceResponse

    /**
     * Takes the same request type as submitOssForRecognition but posts to a different route and
     * decodes into TransientRecognitionResponse instead of SpeechRecognitionResponse.
     */
    @POST("learning/recognize-speech-transient")
    suspend fun recognizeSpeechTransient(
        @Header("Authorization") authHeader: String,
        @Body request: SubmitOssForRecognitionRequest
    ): TransientRecognitionResponse

    @POST("judge-sentence")
    suspend fun reviewSentence(
        @Header("Authorization") authHeader: String,
        @Body data: SentenceReviewRequest
    ): SentenceReviewResponse

    @POST("learning/report-recognition-error")
    suspend fun reportRecognitionError(
        @Header("Authorization") authHeader: String,
        @Body report: RecognitionErrorReportRequest
    ): Response<Unit>


    // --- Word Collection ---
    @GET("wordcollection")
    suspend fun getWordCollection(@Header("Authorization") authHeader: String): WordCollectionResponse

    @POST("wordcollection")
    suspend fun addWordToCollection(
        @Header("Authorization") authHeader: String,
        @Body item: WordCollectionItem
    ): Response<Unit>

    /**
     * The word is inserted into the path with Retrofit's default encoding, so spaces and reserved
     * characters are percent-encoded. A word of "." or ".." is rejected before any request is
     * sent.
     */
    @DELETE("wordcollection/{word}")
    suspend fun removeWordFromCollection(
        @Header("Authorization") authHeader: String,
        @Path("word") word: String
    ): Response<Unit>

    @GET("word-star-maps")
    suspend fun getWordStarMapsList(@Header("Authorization") authHeader: String): List<WordStarMapItem>

    /**
     * Both names become separate path segments, and each is encoded on its own. For example,
     * journal "A B" with issue "2" yields magazines/A%20B/2.
     */
    @GET("magazines/{journal_name}/{issue_name}")
    suspend fun getArticlesForIssue(
        @Header("Authorization") authHeader: String,
        @Path("journal_name") journalName: String,
        @Path("issue_name") issueName: String
    ): List<ArticleSnippet>

    @GET("magazines")
    suspend fun getMagazineIssues(@Header("Authorization") authHeader: String): List<MagazineIssue>

    /**
     * Callers that pass only the header send page=1&limit=1000. A null articleType is left out of
     * the query string, not sent as an empty value.
     */
    @GET("articles")
    suspend fun getArticleList(
        @Header("Authorization") authHeader: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 1000,
        @Query("article_type") articleType: String? = null
    ): List<ArticleSnippet>


    // --- Favorites & Reading History ---

    @POST("articles/favorite")
    suspend fun toggleFavorite(
        @Header("Authorization") token: String,
        @Body request: FavoriteRequest
    ): BaseResponse

    /**
     * Favorites can be changed two ways. This path-id pair uses POST to add and DELETE to remove,
     * while toggleFavorite sends the article in a FavoriteRequest body to articles/favorite. All
     * three return BaseResponse.
     */
    @POST("articles/{article_id}/favorite")
        suspend fun addFavorite(
        @Header("Authorization") authHeader: String,
        @Path("article_id") articleId: Long
    ): BaseResponse

    @DELETE("articles/{article_id}/favorite")
        suspend fun removeFavorite(
        @Header("Authorization") authHeader: String,
        @Path("article_id") articleId: Long
    ): BaseResponse

    @GET("favorites")
    suspend fun getFavoriteArticles(@Header("Authorization") authHeader: String): List<ArticleSnippet>

    /**
     * The only periodicals/ route here; it sends a batch request body and reads back an
     * ArticleUrlResponse.
     */
    @POST("periodicals/lookup-urls")
    suspend fun lookupArticleUrls(
        @Header("Authorization") token: String,
        @Body request: ArticleUrlRequest
    ): ArticleUrlResponse

    /**
     * Shares HistorySyncRequest with syncFavorites, but posts to its own route and returns
     * HistorySyncResponse. The route segment sava-sync must match the server exactly.
     */
    @POST("learning/history/sava-sync")
    suspend fun syncReadHistory(
        @Header("Authorization") token: String,
        @Body request: HistorySyncRequest
    ): HistorySyncResponse

    @GET("articles/{article_id}")
    suspend fun getArticleDetail(
        @Header("Authorization") authHeader: String,
        @Path("article_id") articleId: Long
    ): ArticleDetail

    @POST("user/stats/reading-record")
    suspend fun recordReadingVolume(
        @Header("Authorization") authHeader: String,
        @Body request: ReadingRecordRequest
    ): Response<Unit>

    @GET("articles/{article_id}/notes")
    suspend fun getNote(
        @Header("Authorization") authHeader: String,
        @Path("article_id") articleId: Long
    ): ArticleNoteResponse

    /**
     * Uses the same route as getNote but with POST and a body, and it returns the note as the
     * server stored it.
     */
    @POST("articles/{article_id}/notes")
    suspend fun saveNote(
        @Header("Authorization") authHeader: String,
        @Path("article_id") articleId: Long,
        @Body data: ArticleNoteRequest
    ): ArticleNoteResponse

    /**
     * The map name is percent-encoded into the path. The reply is an untyped string-to-string
     * object, so callers interpret both keys and values themselves.
     */
    @GET("user/word-status/{map_name}")
    suspend fun getWordStatusForMap(
        @Header("Authorization") authHeader: String,
        @Path("map_name") mapName: String
    ): Map<String, String>

    @POST("wordflash/image-urls")
    suspend fun getWordImageUrls(
        @Header("Authorization") authHeader: String,
        @Body request: WordImageRequest
    ): Map<String, String>

    /**
     * Sends the same HistorySyncRequest type as syncReadHistory, so both syncs must agree on that
     * type's fields.
     */
    @POST("learning/favorites/sync")
    suspend fun syncFavorites(
        @Header("Authorization") token: String,
        @Body request: HistorySyncRequest
    ): FavoriteSyncResponse

    /**
     * Defaults to page 1 with 10 items, which is smaller than the defaults for posts and
     * notifications (20) or articles (1000).
     */
    @GET("recitations")
    suspend fun getRecitationList(
        @Header("Authorization") authHeader: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 10
    ): List<RecitationSnippet>

    @GET("recitations/{recitation_id}")
    suspend fun getRecitationDetail(
        @Header("Authorization") authHeader: String,
        @Path("recitation_id") recitationId: Int
    ): RecitationDetail

    /**
     * Liking and unliking share one path and differ only by HTTP verb, POST to add and DELETE to
     * remove. Both return Response<Unit>, so errors come back as statuses.
     */
    @POST("community/posts/{post_id}/like")
    suspend fun likePost(@Header("Authorization") authHeader: String, @Path("post_id") postId: Int): Response<Unit>

    @DELETE("community/posts/{post_id}/like")
    suspend fun unlikePost(@Header("Authorization") authHeader: String, @Path("post_id") postId: Int): Response<Unit>

    /**
     * Posts a JSON body to the same community/posts route that createPostWithImage uses for
     * multipart; the server tells them apart by content type.
     */
    @POST("community/posts")
    suspend fun createPost(
        @Header("Authorization") authHeader: String,
        @Body postData: PostCreateRequest
    ): PostResponse

    /**
     * Every field, including group_id, travels as a text part and must be wrapped by the caller as
     * RequestBody. When image is null, Retrofit leaves that part out and still sends the other
     * four.
     */
    @Multipart
    @POST("community/posts")
    suspend fun createPostWithImage(
        @Header("Authorization") authHeader: String,
        @Part("title") title: RequestBody,
        @Part("content") content: RequestBody,
        @Part("tags") tags: RequestBody,
        @Part("group_id") groupId: RequestBody,
        @Part image: MultipartBody.Part?
    ): PostResponse

    /**
     * Both writing calls send the same WritingSubmissionRequest. This one waits for and decodes a
     * WritingFeedback, while submitWriting only reports the status.
     */
    @POST("writing/submit_and_correct")
    suspend fun submitWritingAndGetCorrection(
        @Header("Authorization") authHeader: String,
        @Body submission: WritingSubmissionRequest
    ): WritingFeedback

    @POST("writing/submit")
    suspend fun submitWriting(
        @Header("Authorization") authHeader: String,
        @Body submission: WritingSubmissionRequest
    ): Response<Unit>

    /**
     * Fetches a fixed JSON path, yet it still requires the Authorization header like the other
     * content routes.
     */
    @GET("manifests/weekly-words-latest.json")
    suspend fun getLatestWeeklyWords(
        @Header("Authorization") authHeader: String
    ): OpenAppWeeklyWordsResponse

    @GET("notes/mine")
    suspend fun getMyNotes(@Header("Authorization") authHeader: String): MyNotesResponse

    @GET("writing/submissions")
    suspend fun getMyWritings(@Header("Authorization") authHeader: String): MyWritingsResponse

    @GET("chat/history/{other_user_id}")
    suspend fun getChatHistory(
        @Header("Authorization") authHeader: String,
        @Path("other_user_id") otherUserId: Int
    ): List<ChatMessage>

    @GET("chat/conversations")
    suspend fun getConversations(@Header("Authorization") authHeader: String): List<Conversation>

    /**
     * POST with an empty body; the other user's id in the path selects the conversation whose
     * messages are marked.
     */
    @POST("chat/read_messages/{other_user_id}")
    suspend fun markMessagesAsRead(
        @Header("Authorization") authHeader: String,
        @Path("other_user_id") otherUserId: Int
    ): Response<Unit>

    @GET("groups/{group_id}/details")
    suspend fun getGroupDetails(
        @Header("Authorization") authHeader: String,
        @Path("group_id") groupId: Int
    ): GroupDetails

    /**
     * Leaving is a POST to a sub-path, while deleteGroup sends DELETE to the group itself. Neither
     * decodes a body, so their outcomes are known only from the status.
     */
    @POST("groups/{group_id}/leave")
    suspend fun leaveGroup(
        @Header("Authorization") authHeader: String,
        @Path("group_id") groupId: Int
    ): Response<Unit>

    @DELETE("groups/{group_id}")
    suspend fun deleteGroup(
        @Header("Authorization") authHeader: String,
        @Path("group_id") groupId: Int
    ): Response<Unit>

    @PUT("users/me/active-content-group")
    suspend fun setActiveContentGroup(
        @Header("Authorization") authHeader: String,
        @Body request: ActiveGroupRequest
    ): Response<Unit>

    @POST("community/posts/{post_id}/comments")
    suspend fun createComment(
        @Header("Authorization") authHeader: String,
        @Path("post_id") postId: Int,
        @Body commentData: CommentCreateRequest
    ): CommentResponse

    /**
     * Creating an order and querying it are separate calls. The order number used by
     * queryWechatOrder must be taken from the caller's own record of the order, since it is not
     * passed in here.
     */
    @POST("pay/wechat/create_order")
    suspend fun createWechatOrder(
        @Header("Authorization") authHeader: String,
        @Body request: WechatOrderRequest
    ): WechatOrderResponse

    @GET("pay/wechat/query_order/{order_no}")
    suspend fun queryWechatOrder(
        @Header("Authorization") authHeader: String,
        @Path("order_no") orderNo: String
    ): WechatQueryOrderResponse

    /**
     * Returns the nested StsTokenResponse, which getStsTokenForRealtime also returns from a
     * different route.
     */
    @GET("auth/sts-token")
    suspend fun getStsToken(@Header("Authorization") authHeader: String): StsTokenResponse

    data class StsTokenResponse(
        @SerializedName("AccessKeyId") val accessKeyId: String,
        @SerializedName("AccessKeySecret") val accessKeySecret: String,
        @SerializedName("SecurityToken") val securityToken: String,
        @SerializedName("Expiration") val expiration: String
    )

    @POST("learning/generate-upload-url")
    suspend fun generateUploadUrl(
        @Header("Authorization") authHeader: String,
        @Body request: GenerateUploadUrlRequest
    ): GenerateUploadUrlResponse

    /**
     * Omitted arguments mean page 1 with 20 posts; getPostsByTag and getNotifications use the same
     * defaults.
     */
    @GET("community/posts")
    suspend fun getPosts(
        @Header("Authorization") authHeader: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): List<PostResponse>

    @GET("community/posts/{post_id}")
    suspend fun getPostDetail(
        @Header("Authorization") authHeader: String,
        @Path("post_id") postId: Int
    ): PostDetailResponse

    @GET("groups/my-groups")
    suspend fun getMyGroups(@Header("Authorization") authHeader: String): List<Group>

    @POST("groups")
    suspend fun createGroup(
        @Header("Authorization") authHeader: String,
        @Body groupData: GroupCreateRequest
    ): Group

    /**
     * The group to join is identified inside the request body rather than in the path.
     */
    @POST("groups/join")
    suspend fun joinGroup(
        @Header("Authorization") authHeader: String,
        @Body joinData: GroupJoinRequest
    ): Response<Unit>

    @PUT("users/me/nickname")
    suspend fun updateUserNickname(
        @Header("Authorization") authHeader: String,
        @Body request: NicknameUpdateRequest
    ): UserProfile

    @GET("notifications")
    suspend fun getNotifications(
        @Header("Authorization") authHeader: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): List<Notification>

    /**
     * The tag name is percent-encoded into the path, so tags with spaces or non-ASCII characters
     * still form a valid URL.
     */
    @GET("community/tags/{tag_name}/posts")
    suspend fun getPostsByTag(
        @Header("Authorization") authHeader: String,
        @Path("tag_name") tagName: String,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 20
    ): List<PostResponse>

    /**
     * Sends username and password as a form-encoded body, not JSON, and takes no Authorization
     * header. The returned TokenResponse is what a caller has to work from before any
     * header-bearing call.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): TokenResponse

    /**
     * Needs no header, and returns only a status, not a token, so a separate login call must
     * follow to get one.
     */
    @POST("register")
    suspend fun register(@Body data: RegisterRequest): Response<Unit>

    /**
     * The second way to obtain a TokenResponse without an existing header; it sends a JSON body
     * where login sends form fields.
     */
    @POST("auth/wechat")
    suspend fun loginWithWechat(@Body request: WechatLoginRequest): TokenResponse

    @GET("auth/sts-token-for-realtime")
    suspend fun getStsTokenForRealtime(
        @Header("Authorization") authHeader: String
    ): StsTokenResponse

    @GET("periodical-sources")
    suspend fun getPeriodicalSources(
        @Header("Authorization") authHeader: String
    ): List<PeriodicalSource>

    /**
     * Posts a SourceVerifyRequest and decodes the server's verdict into a SourceVerifyResponse.
     */
    @POST("periodical-sources/verify")
    suspend fun verifySourceToken(
        @Header("Authorization") authHeader: String,
        @Body request: SourceVerifyRequest
    ): SourceVerifyResponse

    /**
     * Declared as POST with no body, so an empty body is sent. The reply type differs from the STS
     * responses above.
     */
    @POST("auth/token-for-dashscope-realtime")
    suspend fun getTokenForDashScopeRealtime(
        @Header("Authorization") authHeader: String
    ): DashScopeTokenResponse

    @POST("api/redeem")
    suspend fun redeemCode(
        @Header("Authorization") authHeader: String,
        @Body request: RedeemRequest
    ): RedeemResponse

    /**
     * Unlike recognizeSpeechTransient, which posts the same request type, this route decodes into
     * SpeechRecognitionResponse; a caller choosing between them gets different result shapes.
     */
    @POST("learning/submit-oss-for-recognition")
    suspend fun submitOssForRecognition(
        @Header("Authorization") authHeader: String,
        @Body request: SubmitOssForRecognitionRequest
    ): SpeechRecognitionResponse
}
