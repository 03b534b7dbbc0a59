/*
 * Drops one word from the plan's saved list for today, found by plan name.
 */
package com.evvotor.learnielts.viewmodel

import com.evvotor.learnielts.utils.FileHelper

internal fun AuthViewModel.markWordAsFamiliarCoroutine(planName: String, word: String) {
    FileHelper.removeWordFromTodaysList(context, planName, word)
}
