/*
 * Shows a journal page either as a bitmap drawn from the first page of a local PDF or as a preview
 * image loaded by coil. produceState starts at null, so the preview is shown first and is swapped
 * for the rendered bitmap once the background render finishes. If rendering fails or pdfUrl is
 * empty, the preview stays.
 */
package com.evvotor.learnielts.ui.component

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 期刊一页：pdfUrl（本地 file://…pdf）能渲染时显示其第一页，否则显示 previewImageUrl（页面截图/预览）。
 */
@Composable
fun PdfPageViewer(previewImageUrl: String, pdfUrl: String, modifier: Modifier, contentDescription: String) {
    // Keyed on pdfUrl, so a new URL restarts the producer; recompositions with the same URL reuse
    // the existing bitmap.
    val bitmap by produceState<Bitmap?>(null, pdfUrl) {
        value = if (pdfUrl.isEmpty()) null else withContext(Dispatchers.IO) { renderFirstPage(File(pdfUrl.removePrefix("file://"))) }
    }
    // Copied to a local val because a delegated property cannot be smart-cast to non-null.
    val page = bitmap
    if (page != null) {
        Image(page.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Fit)
    } else {
        // An empty preview URL is turned into a null model rather than an empty request.
        AsyncImage(model = previewImageUrl.ifEmpty { null }, contentDescription = contentDescription, modifier = modifier, contentScale = ContentScale.Fit)
    }
}

// 按两倍页面尺寸渲染（白底）；文件不是可渲染的 PDF 时为 null
private fun renderFirstPage(file: File): Bitmap? = try {
    // The nested use blocks close the page, the renderer and the descriptor in reverse order, even
    // when an exception is thrown. Page width and height are in points, so a 595 × 842 page gives
    // a 1190 × 1684 bitmap. Catching Throwable also turns an out-of-memory error on a large bitmap
    // into null.
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            renderer.openPage(0).use { p ->
                Bitmap.createBitmap(p.width * 2, p.height * 2, Bitmap.Config.ARGB_8888).also {
                    // A newly created ARGB_8888 bitmap is transparent, and render draws only the
                    // page content, so this fill supplies the white page background.
                    it.eraseColor(Color.WHITE)
                    p.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
} catch (e: Throwable) {
    // Only the exception message is logged; the null result lets the caller fall back to the
    // preview image.
    Log.e("调试-PdfPageViewer", "PDF 渲染失败: ${e.message}")
    null
}
