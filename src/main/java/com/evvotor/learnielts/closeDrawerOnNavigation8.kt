/*
 * Closes the given drawer, suspending until DrawerState.close() finishes, so it must be called
 * from a coroutine.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState

suspend fun closeDrawerOnNavigation8(drawerState: DrawerState) {
    drawerState.close()
}
