/*
 * STAND-IN, not part of the app: Robolectric has no PDF renderer (its PdfDocument never opens a
 * native document, so startPage throws "document is closed!"). This Robolectric shadow of
 * android.graphics.pdf.PdfDocument stands in for it, for the start (and a test where a job needs
 * it): the canvas of each page draws on a white bitmap of the page's size (one pixel a point),
 * finishPage keeps it, writeTo writes the finished pages as a PDF of one image a page (through
 * PDFBox), close ends the document (and its close guard). Each document written is listed in
 * [written], with its pages.
 */
package com.jalriro.businessmanager.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfDocument.Page
import android.graphics.pdf.PdfDocument.PageInfo
import dalvik.system.CloseGuard
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Collections
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentStandIn {
    /** A document written: the name of the file it went to (or, spooled, its print job's), its pages. */
    class Written(var name: String?, val pages: List<Bitmap>)

    companion object {
        @JvmStatic
        val written: MutableList<Written> = Collections.synchronizedList(ArrayList())
    }

    @RealObject
    private lateinit var document: PdfDocument
    private val pages = ArrayList<Pair<PageInfo, Bitmap>>()
    private var current: Page? = null
    private var currentBitmap: Bitmap? = null
    private var closed = false

    @Implementation
    fun startPage(pageInfo: PageInfo): Page {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        val bitmap = Bitmap.createBitmap(pageInfo.pageWidth, pageInfo.pageHeight, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        currentBitmap = bitmap
        return ReflectionHelpers.callConstructor(
            Page::class.java, ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PageInfo::class.java, pageInfo),
        ).also { current = it }
    }

    @Implementation
    fun finishPage(page: Page) {
        check(!closed) { "document is closed!" }
        check(page === current) { "invalid page" }
        pages += page.info to currentBitmap!!
        current = null
    }

    @Implementation
    fun getPages(): List<PageInfo> = pages.map { it.first }

    @Implementation
    fun writeTo(out: OutputStream) {
        check(!closed) { "document is closed!" }
        check(current == null) { "Current page not finished!" }
        PDDocument().use { pdf ->
            pages.forEach { (info, bitmap) ->
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                pdf.addPage(page)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                PDPageContentStream(pdf, page).use {
                    it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, page.mediaBox.width, page.mediaBox.height)
                }
            }
            pdf.save(out)
        }
        written += Written(fileName(out), pages.map { it.second })
    }

    @Implementation
    fun close() {
        closed = true
        current = null
        ReflectionHelpers.getField<CloseGuard>(document, "mCloseGuard").close()
    }

    /** The name of the file that [out] writes to, read from FileOutputStream (java.io is opened to it). */
    private fun fileName(out: OutputStream): String? = (out as? FileOutputStream)?.let { stream ->
        runCatching { FileOutputStream::class.java.getDeclaredField("path").apply { isAccessible = true }.get(stream) as String? }
            .getOrNull()?.let { File(it).name }
    }
}
