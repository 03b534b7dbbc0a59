/*
 * Plain enum with four constants and no data of its own.
 */
package com.evvotor.learnielts.viewmodel

// 单词快闪点按的判定：命中、过早、过晚（NONE 为尚无结果）
enum class TapResult {
    NONE,
    HIT,
    MISS_EARLY,
    MISS_LATE
}
