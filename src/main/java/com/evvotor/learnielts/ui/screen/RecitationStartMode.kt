package com.evvotor.learnielts.ui.screen

/** 背诵开始方式：从开头开始 / 从指定句开始 */
enum class RecitationStartMode { FROM_BEGINNING, FROM_SENTENCE }
