package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// Represents a Magazine Issue
data class MagazineIssue(
    @SerializedName("issue_title")
    val issueTitle: String,

    @SerializedName("cover_image_url")
    val coverImageUrl: String,

    @SerializedName("issue_key")
    val issueKey: String,

    @SerializedName("article_count")
    val articleCount: Int,

    @SerializedName("single_article_snippet")
    val singleArticleSnippet: ArticleSnippet?
)
