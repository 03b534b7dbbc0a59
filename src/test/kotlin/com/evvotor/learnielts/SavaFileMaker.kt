package com.evvotor.learnielts

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Writes a .sava in the layout utils/SavaReader reads: a 32-byte header ("SAVA", version, key mode,
 * offsets of the issue-info block B and the page index C, page count), the embedded 32-byte key, then
 * AES-256-GCM chunks (12-byte nonce + ciphertext + tag): each page's PDF and its article metadata,
 * block B and block C (30-byte records) to the end of the file. No covers.
 * stubs/content/cdn.example/periodicals/savanna/savanna_weekly_2026_12.sava is demoIssue().
 */
object SavaFileMaker {
    class Article(val id: String, val title: String, val paragraphs: List<Pair<String, String>>, val box: IntArray = intArrayOf(100, 100, 500, 300))

    private val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun seal(plain: ByteArray): ByteArray {
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return nonce + c.doFinal(plain)
    }

    private fun ByteArrayOutputStream.str(s: String) {
        val b = s.toByteArray()
        write(le(2).putShort(b.size.toShort()).array()); write(b)
    }

    private fun meta(articles: List<Article>) = ByteArrayOutputStream().apply {
        write(le(2).putShort(articles.size.toShort()).array())
        for (a in articles) {
            // SavaReader takes the first three strings as id, title and title translation, the int as word count (0: counted)
            str(a.id); str(a.title); str(""); str("""{"original_width":1000,"original_height":1400}""")
            write(le(4).putInt(0).array())
            write(0) // images
            write(1); write(le(16).apply { a.box.forEach { putInt(it) } }.array())
            write(le(2).putShort(a.paragraphs.size.toShort()).array())
            for ((text, translation) in a.paragraphs) { write(0); str(text); str(translation) }
        }
    }.toByteArray()

    // A one-page PDF showing the given line (offsets in its xref table counted as written).
    fun pdf(line: String): ByteArray {
        val objs = listOf(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 280] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "BT /F1 14 Tf 20 240 Td ($line) Tj ET".let { "<< /Length ${it.length} >>\nstream\n$it\nendstream" },
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        val sb = StringBuilder("%PDF-1.4\n")
        val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = sb.length
        sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { sb.append("%010d 00000 n \n".format(it)) }
        sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return sb.toString().toByteArray()
    }

    fun make(title: String, subtitle: String, date: String, pages: List<Pair<ByteArray, List<Article>>>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(ByteArray(32)); out.write(key)
        val index = le(30 * pages.size)
        pages.forEachIndexed { i, (pdf, articles) ->
            val body = seal(pdf); val bodyOff = out.size().toLong(); out.write(body)
            val m = seal(meta(articles)); val metaOff = out.size().toLong(); out.write(m)
            index.putShort((i + 1).toShort()).putLong(bodyOff).putInt(body.size).putLong(metaOff).putInt(m.size).putInt(0)
        }
        val info = ByteArrayOutputStream().apply {
            str(title); str(subtitle); str(date)
            write(le(26).putShort(pages.size.toShort()).putLong(0).putInt(0).putLong(0).putInt(0).array())
        }.toByteArray()
        val blockB = out.size().toLong(); out.write(seal(info))
        val blockC = out.size().toLong(); out.write(seal(index.array()))
        val bytes = out.toByteArray()
        le(32).put("SAVA".toByteArray()).putShort(1).put(0).put(1).putLong(blockB).putLong(blockC).putInt(pages.size).array()
            .copyInto(bytes)
        return bytes
    }

    fun demoIssue() = make("Savanna Weekly", "A week on the plains", "2026-12-01", listOf(
        pdf("Savanna Weekly - Page 1") to listOf(Article("sw-2026-12-01-1", "Lions at dawn", listOf("Lions rest in the shade at dawn." to "黎明时分，狮子在树荫下休息。")))))
}
