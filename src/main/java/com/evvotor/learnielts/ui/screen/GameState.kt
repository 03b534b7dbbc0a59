package com.evvotor.learnielts.ui.screen

// 定义几种游戏状态
enum class GameState {
    /**
     * These states mark whether audio is still playing or a tap is awaited.
     */
    IDLE,       // 空闲
    LISTENING,  // 正在听音频
    WAITING_FOR_TAP // 等待用户点击
}
