package com.evvotor.learnielts.ui.theme

import androidx.compose.ui.graphics.Color

// candy 配色
val candyPink = Color(0xFFFF6F91)
val CandyBlue = Color(0xFF4A90E2)
val candyGreen = Color(0xFF00B894)

// savana 配色
val SavanaBackground = Color(0xFFFAF6EE)
val SavanaText = Color(0xFF3E3A33)
val SavanaSecondaryText = Color(0xFF8C8273)
@get:JvmName("getSavanaBackgroundColor") // 帖子详情页的写法，与 SavanaBackground 的 getter 区分
val savanaBackground = SavanaBackground
val savanaMint = Color(0xFFA8E6CF)
val savanaCardBackground = Color(0xFFFFFDF8)

// 个人中心与会员页
@get:JvmName("getCandyPinkColor") // 与 candyPink 的 getter 区分
val CandyPink = Color(0xFFFF6F91)
val CandyOrange = Color(0xFFFFA94D)
val SavanaGreen = Color(0xFF81C784)

// 读词填空（答对与进度条）
@get:JvmName("getCandyGreenColor") // 与 candyGreen 的 getter 区分
val CandyGreen = Color(0xFF6BCB77)
@get:JvmName("getSavanaMintColor") // 与 savanaMint 的 getter 区分
val SavanaMint = Color(0xFFA8E6CF)
// 阅读菜单（我的笔记）
val candyPurple = Color(0xFFB388FF)
// 听写调试设置（分类文字与词表按钮）
val Purple80 = Color(0xFFD0BCFF)
val Purple40 = Color(0xFF6650A4)
