package com.evvotor.learnielts

import android.content.Context
import com.alibaba.sdk.android.oss.common.OSSLog

/**
 * Runs only after the user agreed to the privacy policy. The OSS SDK is the only third-party SDK
 * with global set-up; its clients are created later with STS credentials (ArticleViewModel).
 */
fun initThirdPartySdks(context: Context) {
    // 阿里云 OSS SDK：关闭调试日志
    OSSLog.disableLog()
}
