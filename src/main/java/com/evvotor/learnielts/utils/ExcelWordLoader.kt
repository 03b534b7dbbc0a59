package com.evvotor.learnielts.utils

import android.content.Context
import android.util.Log
import org.apache.poi.ss.usermodel.WorkbookFactory

object ExcelWordLoader {

    /**
     * 从 assets 目录加载 Excel 文件中的单词表
     * @param context Context to access assets
     * @param assetPath Assets 路径
     * @return List of words
     */
    fun loadWordsFromAsset(context: Context, assetPath: String): List<String> {
        return try {
            val inputStream = context.assets.open(assetPath)
            val workbook = WorkbookFactory.create(inputStream)
            val sheet = workbook.getSheetAt(0)
            sheet.mapNotNull { row ->
                row.getCell(0)?.toString()?.trim()?.lowercase().takeIf { !it.isNullOrBlank() }
            }
        } catch (e: Exception) {
            Log.e("", "${e.message}")
            emptyList()
        }
    }
}
