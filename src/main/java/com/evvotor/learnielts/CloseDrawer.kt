/*
 * Closes the given navigation drawer by suspending until its close animation ends.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(state: DrawerState) {
    state.close()
}
