/*
 * Opens the given navigation drawer, suspending until its open animation finishes.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState

suspend fun openDrawer(state: DrawerState) {
    state.open()
}
