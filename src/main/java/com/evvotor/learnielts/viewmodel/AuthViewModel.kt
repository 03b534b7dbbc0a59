package com.evvotor.learnielts.viewmodel

// 开发者账号的用户 ID
private val DEVELOPER_USER_IDS = setOf(1)
