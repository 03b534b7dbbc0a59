/*
 * Suspends until the given drawer has finished animating closed.
 */
package com.evvotor.learnielts

import androidx.compose.material3.DrawerState

// English: close drawer.
suspend fun closeDrawer95(drawerState: DrawerState) {
    drawerState.close()
}
