/*
 * Plain enum of three constants carrying no data; ordinals follow declaration order.
 */
package com.evvotor.learnielts.viewmodel

// 单词快闪每拍显示的内容：单词、释义、图片依次轮换
enum class ContentType {
    WORD,
    DEFINITION,
    IMAGE
}
