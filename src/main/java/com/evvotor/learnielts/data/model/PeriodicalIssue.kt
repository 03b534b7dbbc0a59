package com.evvotor.learnielts.data.model

import com.google.gson.annotations.SerializedName

// Represents a whole issue: its info and its pages.
data class PeriodicalIssue(
    @SerializedName("issue_info")
    val issueInfo: IssueInfo,
    val pages: Map<String, PageDetail>
)
