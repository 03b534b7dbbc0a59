package com.evvotor.learnielts.utils

import com.google.gson.Gson
import com.evvotor.learnielts.data.model.Hotspot
import com.evvotor.learnielts.data.model.ImageInfo
import com.evvotor.learnielts.data.model.IssueInfo
import com.evvotor.learnielts.data.model.PageDetail
import com.evvotor.learnielts.data.model.PeriodicalArticle
import com.evvotor.learnielts.data.model.PeriodicalIssue
import com.evvotor.learnielts.data.model.PeriodicalParagraph
import java.io.EOFException
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Construction parses the header at once, so a wrong magic, a missing key or a short file makes
 * the constructor throw.
 */
class SavaReader(private val savaFile: File, private val keyFile: File? = null) {

    private val raf = RandomAccessFile(savaFile, "r")
    /**
     * This is an absolute file offset, and block B ends where block C begins.
     */
    private var blockBOffset = 0L
    private var blockCOffset = 0L
    private var totalPages = 0
    private lateinit var aesKey: SecretKeySpec

    private companion object {
        const val KEY_MODE_EXTERNAL = 0x00
        const val KEY_MODE_EMBEDDED = 0x01
        /**
         * The tag length is in bits, so the last 16 bytes of every encrypted region are the tag.
         */
        const val GCM_TAG_LENGTH = 128
    }

    init {
        try {
            parseHeader()
        } catch (e: Throwable) {
            // The handle is closed here because the caller never receives the object and so could
            // not close it.
            raf.close()
            throw e
        }
    }

    private fun parseHeader() {
        raf.seek(0)
        val magic = ByteArray(4)
        raf.readFully(magic)
        if (String(magic) != "SAVA") throw IllegalArgumentException("Invalid SAVA file")

        // After the magic come a short, two bytes, two longs and an int, which use 24 of these 28
        // bytes, so the header ends at byte 32.
        val headerBytes = ByteArray(28)
        raf.readFully(headerBytes)
        val buf = ByteBuffer.wrap(headerBytes).order(ByteOrder.LITTLE_ENDIAN)

        // These fields are read only to move past them.
        buf.short
        buf.get()
        val keyMode = buf.get()
        blockBOffset = buf.long
        blockCOffset = buf.long
        totalPages = buf.int

        val keyBytes = ByteArray(32)
        if (keyMode == KEY_MODE_EMBEDDED.toByte()) {
            // The embedded key sits directly after the 32-byte header.
            raf.seek(32L)
            raf.readFully(keyBytes)
        } else if (keyFile != null && keyFile.exists()) {
            // At most 32 bytes are read from the key file.
            keyFile.inputStream().use { it.read(keyBytes) }
        } else {
            throw IllegalArgumentException("External key file required")
        }
        aesKey = SecretKeySpec(keyBytes, "AES")
    }

    fun parseIssueInfo(cacheDir: File): PeriodicalIssue {
        // Block B is the gap between the two header offsets; for example, offsets 32 and 1032 give
        // a 1000-byte encrypted region.
        val length = (blockCOffset - blockBOffset).toInt()
        val dec = decrypt(readData(blockBOffset, length)) ?: throw IllegalStateException("Failed to decrypt Issue Info")
        val buf = ByteBuffer.wrap(dec).order(ByteOrder.LITTLE_ENDIAN)

        // Each string is a little-endian u16 length followed by that many UTF-8 bytes.
        val title = buf.readSavaString()
        val subtitle = buf.readSavaString()
        val date = buf.readSavaString()
        val count = buf.short.toInt() and 0xFFFF

        val cover1Offset = buf.long
        val cover1Size = buf.int
        val cover2Offset = buf.long
        val cover2Size = buf.int

        // A cover whose size is zero or that fails to decrypt gives an empty string in place of a
        // path.
        val cover1 = extractResourceToCache(cover1Offset, cover1Size, cacheDir, "cover_1.jpg")
        val cover2 = extractResourceToCache(cover2Offset, cover2Size, cacheDir, "cover_2.jpg")

        val info = IssueInfo(title, subtitle, date, count, emptyMap(), cover1, cover2)
        // Pages are left empty here, and readFullIssue fills them in.
        return PeriodicalIssue(info, emptyMap())
    }

    /**
     * Decrypts the body of the given page into a PDF file in the cache directory.
     * Returns null if the page index cannot be decrypted or the page is not found.
     */
    fun extractPdfToCache(pageNumber: Int, cacheDir: File): File? {
        val length = (raf.length() - blockCOffset).toInt()
        val dec = decrypt(readData(blockCOffset, length)) ?: return null
        val buf = ByteBuffer.wrap(dec).order(ByteOrder.LITTLE_ENDIAN)

        // Each record holds a u16 page number, a body long and int, a metadata long and int, and
        // one more int, which is 2+8+4+8+4+4 = 30 bytes; integer division drops any trailing
        // partial record.
        val indexSize = 30 // PageIndex 记录大小
        val count = dec.size / indexSize

        for (i in 0 until count) {
            val p = buf.short.toInt() and 0xFFFF
            val offsetBody = buf.long
            val sizeBody = buf.int
            buf.long
            buf.int
            buf.int

            // The first record that matches wins, and later duplicates are never reached.
            if (p == pageNumber) {
                val pdfFile = File(cacheDir, "page_${pageNumber}.pdf")
                // An empty result means the body size was zero or decryption failed.
                if (extractResourceToCache(offsetBody, sizeBody, cacheDir, pdfFile.name).isEmpty()) return null
                return pdfFile
            }
        }
        return null
    }

    fun readFullIssue(cacheDir: File): PeriodicalIssue {
        // This also writes the cover files into the cache, and page 1 reuses the cover_1 path as
        // its screenshot.
        val base = parseIssueInfo(cacheDir)
        val c1File = File(cacheDir, "cover_1.jpg")
        val c2File = File(cacheDir, "cover_2.jpg")
        val resolvedPages = mutableMapOf<String, PageDetail>()

        // If the index cannot be decrypted, the issue is returned without pages.
        val indexData = decrypt(readData(blockCOffset, (raf.length() - blockCOffset).toInt())) ?: return base
        val buf = ByteBuffer.wrap(indexData).order(ByteOrder.LITTLE_ENDIAN)
        val indexSize = 30

        for (i in 0 until indexData.size / indexSize) {
            val p = buf.short.toInt() and 0xFFFF
            buf.long // skip bodyOff
            buf.int  // skip bodySz

            val metaOff = buf.long
            val metaSz = buf.int
            buf.int // skip

            var articles = emptyList<PeriodicalArticle>()
            // A page with no metadata, or with metadata that fails to decrypt, is still listed
            // with no articles.
            if (metaSz > 0) {
                val metaData = decrypt(readData(metaOff, metaSz))
                if (metaData != null) articles = parsePageMetaBytes(metaData)
            }

            // A repeated page number overwrites the earlier entry under the same key.
            resolvedPages["page_$p"] = PageDetail(
                pageNumber = p,
                pageScreenshotUrl = if (p == 1) "file://${c1File.absolutePath}" else "",
                pagePreviewUrl = "",
                articles = articles
            )
        }
        return base.copy(pages = resolvedPages)
    }

    private fun parsePageMetaBytes(data: ByteArray): List<PeriodicalArticle> {
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val count = buf.short.toInt() and 0xFFFF
        val list = mutableListOf<PeriodicalArticle>()

        for (i in 0 until count) {
            val title = buf.readSavaString(); val subtitle = buf.readSavaString(); val author = buf.readSavaString(); val json = buf.readSavaString(); val artNum = buf.int
            // Malformed JSON leaves the image info null and does not fail the whole page.
            val imageInfoObj = if (json.isNotEmpty()) try { Gson().fromJson(json, ImageInfo::class.java) } catch (e: Exception) { e.printStackTrace(); null } else null

            val imgCount = buf.get().toInt() and 0xFF
            // Each image entry is two bytes, and these bytes are read only to move past them.
            for (j in 0 until imgCount) { buf.short } // skipped

            val hsCount = buf.get().toInt() and 0xFF
            val hotspots = mutableListOf<Hotspot>()
            for (j in 0 until hsCount) {
                // Four little-endian ints become the hotspot box, in the order they are stored.
                val vx = buf.int.toDouble(); val vy = buf.int.toDouble(); val vw = buf.int.toDouble(); val vh = buf.int.toDouble()
                hotspots.add(Hotspot(box = listOf(vx, vy, vw, vh)))
            }

            // The paragraph count is an unsigned u16.
            val pgCount = buf.short.toInt() and 0xFFFF
            val paras = mutableListOf<PeriodicalParagraph>()
            for (j in 0 until pgCount) {
                val headingFlag = buf.get(); val paragraphText = buf.readSavaString(); val translation = buf.readSavaString()
                // Only a flag byte equal to 1 marks the paragraph as a heading.
                paras.add(PeriodicalParagraph(paragraphText, translation, headingFlag == 1.toByte()))
            }
            list.add(PeriodicalArticle(title, subtitle, author, artNum, paras, emptyList(), hotspots, imageInfoObj))
        }
        return list
    }

    /**
     * Any existing file with the same name is overwritten.
     */
    private fun extractResourceToCache(offset: Long, size: Int, dir: File, name: String): String {
        if (size <= 0) return ""
        val f = File(dir, name)
        val dec = decrypt(readData(offset, size)) ?: return ""
        f.writeBytes(dec)
        return "file://${f.absolutePath}"
    }

    private fun readData(offset: Long, size: Int): ByteArray {
        // A negative size gives an empty array, which decrypt then rejects as shorter than 28
        // bytes.
        if (size < 0) return ByteArray(0)
        // Seek and read share the file pointer, so the two must not interleave across threads.
        synchronized(raf) {
            val fileLength = raf.length()
            // For example, in a 100-byte file, offset 90 with size 20 throws because 20 is more
            // than the 10 bytes left.
            if (offset < 0 || offset > fileLength || size.toLong() > fileLength - offset) {
                throw EOFException("Data range exceeds file length")
            }
            val b = ByteArray(size)
            raf.seek(offset)
            raf.readFully(b)
            return b
        }
    }

    private fun decrypt(data: ByteArray): ByteArray? {
        // A region needs at least a 12-byte nonce plus a 16-byte tag, which is 28 bytes.
        if (data.size < 28) return null
        return try {
            val nonce = data.copyOfRange(0, 12)
            val payload = data.copyOfRange(12, data.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
            cipher.init(Cipher.DECRYPT_MODE, aesKey, spec)
            // doFinal checks the tag that trails the ciphertext, and a wrong key or altered data
            // throws, which is turned into null below.
            cipher.doFinal(payload)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun ByteBuffer.readSavaString(): String {
        // For example, the length bytes 05 00 give a 5-byte string.
        val len = short.toInt() and 0xFFFF
        val b = ByteArray(len)
        get(b)
        return String(b, Charset.forName("UTF-8"))
    }

    /**
     * This must be called once the reader is no longer needed, because the file stays open from
     * construction onward.
     */
    fun close() = raf.close()
}
