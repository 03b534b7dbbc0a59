package com.evvotor.learnielts.ui.screen

import androidx.compose.runtime.MutableState
import com.evvotor.learnielts.data.model.PageDetail
import com.evvotor.learnielts.viewmodel.ArticleViewModel

/**
 * Loads the preview image URL and the local PDF file URL for a page.
 */
private class PdfPreviewLoader(
    private val page: PageDetail?,
    private val articleViewModel: ArticleViewModel,
    private val pageNumber: Int,
    private val previewUrl: MutableState<String>,
    private val pdfUrl: MutableState<String>
) {
    suspend fun load() {
        // A null page or screenshot URL leaves an empty string rather than null.
        previewUrl.value = page?.pageScreenshotUrl.orEmpty()
        val pdfFile = articleViewModel.getLocalPdfFile(pageNumber)
        pdfUrl.value = pdfFile?.let { "file://${it.absolutePath}" }.orEmpty()
    }
}
