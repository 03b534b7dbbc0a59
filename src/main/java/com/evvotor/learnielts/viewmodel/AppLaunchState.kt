/*
 * Names the distinct stages an app launch can be in.
 */
package com.evvotor.learnielts.viewmodel

enum class AppLaunchState {
    SIGNATURE_SPLASH,
    DYNAMIC_LAUNCH,
    LOGIN_CHECK,
    WEEKLY_WORDS,
    DAILY_SHORTS,
    MAIN_CONTENT
}
