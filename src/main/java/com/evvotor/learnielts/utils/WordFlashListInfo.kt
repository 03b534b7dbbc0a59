/*
 * Data record for one registry entry: list name, JSON file name, creation time.
 */
package com.evvotor.learnielts.utils

data class WordFlashListInfo(
    val listName: String,
    val fileName: String,
    val createdAt: String
)
