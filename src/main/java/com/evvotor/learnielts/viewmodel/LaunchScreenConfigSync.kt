/*
 * Delegates to the launch-config sync, passing the cache directory unchanged.
 */
package com.evvotor.learnielts.viewmodel

import java.io.File

/** 为下次启动同步开屏配置 */
suspend fun ArticleViewModel.fetchLaunchScreenConfigSync(cacheDir: File) {
    syncLaunchConfigForNextTime(cacheDir)
}
