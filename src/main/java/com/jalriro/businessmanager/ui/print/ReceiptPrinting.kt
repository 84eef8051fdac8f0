/*
 * Turns a rendered receipt bitmap into output: sent to the Android print spooler, scaled to fit
 * and in monochrome, or written as a one-page PDF in a cache subfolder and offered through a share
 * chooser. Both functions take the bitmap as given and keep no state.
 */
package com.jalriro.businessmanager.ui.print

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import androidx.print.PrintHelper

/** Imprime un reçu bitmap via le spooler Android. */
fun printReceiptBitmap(context: Context, bitmap: Bitmap) {
    PrintHelper(context).apply {
        scaleMode = PrintHelper.SCALE_MODE_FIT
        colorMode = PrintHelper.COLOR_MODE_MONOCHROME
    }.printBitmap("Reçu HBM", bitmap)
}

/** Partage le reçu en PDF. */
fun shareReceiptPdf(context: Context, bitmap: Bitmap) {
    val dir = java.io.File(context.cacheDir, "receipts").apply { mkdirs() }
    val file = java.io.File(dir, "recu_${System.currentTimeMillis()}.pdf")
    val doc = PdfDocument()
    // The page is sized in the bitmap's own pixels, so the bitmap drawn at 0,0 fills it without
    // scaling.
    val pageInfo = PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create()
    val page = doc.startPage(pageInfo)
    page.canvas.drawBitmap(bitmap, 0f, 0f, null)
    doc.finishPage(page)
    file.outputStream().use { doc.writeTo(it) }
    doc.close()

    // Throws if no FileProvider with this authority exposes the cache receipts folder.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets the chooser start from a context that is not an activity.
    context.startActivity(Intent.createChooser(intent, "Partager le reçu (PDF)").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
