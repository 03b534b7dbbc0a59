package com.evvotor.learnielts.utils

/**
 * 学习计划：serverId 为服务器计划 id（本地虚拟计划为 -1），selectedPlan 为词表 .db 文件名，dailyCount 为每日新词数。
 */
data class PlanInfo(
    val serverId: Int?,
    val planName: String,
    val category: String,
    val selectedPlan: String,
    val dailyCount: Int
)
