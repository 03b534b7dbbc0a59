/*
 * Holds the nested groupings for the reading-history and favourites lists: a publication name owns
 * its issues, and each issue id owns its article rows.
 */
package com.evvotor.learnielts.ui.screen

import com.evvotor.learnielts.data.room.ArticleDetailEntity

// 阅读足迹的分组：期刊（或“阅读列表”）-> 期号（"名称_日期"）-> 文章
data class GroupedPublication(val name: String, val issues: List<GroupedIssue>)

data class GroupedIssue(val id: String, val articles: List<ArticleDetailEntity>)

// 我的收藏的分组：期刊（或“其他收藏”）-> 期号 -> 文章
data class FavGroupedPublication(val name: String, val issues: List<FavGroupedIssue>)

data class FavGroupedIssue(val id: String, val articles: List<ArticleDetailEntity>)
