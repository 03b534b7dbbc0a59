/*
 * Lists the stages of the plan-completion animation, from resting to fading out.
 */
package com.evvotor.learnielts.ui.screen

/**
 * 计划完成动画的阶段，按先后声明（界面用 >= 比较，顺序不能改）。
 */
enum class AnimationState {
    /**
     * IDLE has ordinal 0, so any ">= stage" check against a later stage is false while idle.
     */
    IDLE,
    FADING_IN,
    STAR_ANIMATING,
    TITLE_APPEARING,
    SUBTITLE_AND_BODY_SCROLLING,
    SCROLL_FINISHED,
    FADING_OUT
}
