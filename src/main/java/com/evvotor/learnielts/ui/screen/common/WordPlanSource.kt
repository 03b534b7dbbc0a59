/*
 * Two cases naming where a word plan's words come from.
 */
package com.evvotor.learnielts.ui.screen.common

enum class WordPlanSource {
    LEARNED_WORDS,
    SCHEDULED_PLAN
}
