/*
 * Handles one back step inside the drawer by moving the shared drawerLevel one step up a fixed
 * menu tree. When the level is already MAIN_MENU, it closes the drawer instead. Only that case
 * suspends; every other branch just writes drawerLevel.value.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState

suspend fun drawerBackNavigation(drawerState: DrawerState, drawerLevel: MutableState<DrawerLevel>) {
    when (drawerLevel.value) {
        DrawerLevel.PERIODICAL_READER -> drawerLevel.value = DrawerLevel.PERIODICALS_LIST
        // Practice and menu screens under plan management all return to PLAN_MANAGE_MENU.
        DrawerLevel.PLAN_WORD_MATCH, DrawerLevel.PLAN_MEANING_SELECT, DrawerLevel.PLAN_DELETE_MENU,
        DrawerLevel.PLAN_SPEECH_RECOGNITION_TEST, DrawerLevel.PLAN_SENTENCE_MENU, DrawerLevel.PLAN_WORD_MEANING_SELECT,
        DrawerLevel.PLAN_CHINESE_MENU_SPELL, DrawerLevel.PLAN_CHINESE_MENU_SELECT, DrawerLevel.PLAN_LISTEN_MENU,
        DrawerLevel.PLAN_CARD_MENU, DrawerLevel.PLAN_WORD_CALENDAR -> drawerLevel.value = DrawerLevel.PLAN_MANAGE_MENU

        // Self-plan practice screens return to SELF_PLAN_MENU, not to PLAN_MANAGE_MENU.
        DrawerLevel.PLAN_SELF_WORD_MATCH, DrawerLevel.PLAN_SELF_SPEECH_RECOGNITION_TEST, DrawerLevel.PLAN_SELF_WORD_MEANING_SELECT,
        DrawerLevel.PLAN_SELF_MEANING_SELECT -> drawerLevel.value = DrawerLevel.SELF_PLAN_MENU
        DrawerLevel.AUDIO_BOOK_DETAIL -> drawerLevel.value = DrawerLevel.AUDIO_BOOKS_LIST
        // First-level sections, including the intermediate menus above, return to MAIN_MENU. For
        // example, PLAN_WORD_MATCH takes two presses to reach MAIN_MENU, and a third closes the
        // drawer.
        DrawerLevel.PLAN_MENU, DrawerLevel.READING_MENU, DrawerLevel.USER_PROFILE,
        DrawerLevel.RECITAL_LIST, DrawerLevel.READING_LIST, DrawerLevel.SHOWS_AND_EXERCISES_MENU,
        DrawerLevel.SELF_PLAN_MENU, DrawerLevel.PLAN_MANAGE_MENU, DrawerLevel.AUDIO_BOOKS_LIST -> drawerLevel.value = DrawerLevel.MAIN_MENU
        // The drawer closes only at the top level, and any level not listed falls back to
        // MAIN_MENU.
        DrawerLevel.MAIN_MENU -> drawerState.close()
        else -> drawerLevel.value = DrawerLevel.MAIN_MENU
    }
}
