/*
 * Draws purchase orders and delivery notes as A4-sized PDFs with Android's PdfDocument, saves them
 * in a "receipts" folder under the app cache, and passes them to other apps. Both builders use the
 * same layout: title, reference and status, supplier lines, a four-column table that continues on
 * a new page near the bottom, then a right-aligned total. Each builder returns the written File.
 * The open and share functions turn that File into a FileProvider content URI and start an intent
 * that grants read access. openPdf and sharePdfToWhatsApp fall back to the generic chooser when no
 * matching app accepts the intent.
 */
package com.jalriro.businessmanager.ui.procurement

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.core.content.FileProvider
import com.jalriro.businessmanager.data.DeliveryNote
import com.jalriro.businessmanager.data.PurchaseOrder
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.shopping.trimQty
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// ─── Générateurs PDF (android.graphics.pdf, sans lib externe) ────────────
// Même gabarit que le Bon de Livraison : titre, références, tableau, total.

internal fun pdfDate(ms: Long): String =
    SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(ms))

/**
 * Lays out the page top-down with one running baseline y that each step advances after drawing.
 * The page is 595 by 842 PDF points, which is A4.
 */
fun buildPurchaseOrderPdf(context: Context, po: PurchaseOrder): File {
    val pageWidth = 595
    val pageHeight = 842
    val margin = 40f
    // With a margin of 40, the quantity, unit price and total columns start at x = 320, 400 and
    // 500.
    val colQty = margin + 280f
    val colPu = margin + 360f
    val colTotal = margin + 460f

    val titlePaint = Paint().apply { isFakeBoldText = true; textSize = 20f; color = Color.BLACK }
    val subPaint = Paint().apply { isFakeBoldText = true; textSize = 13f; color = Color.rgb(79, 70, 229) }
    val textPaint = Paint().apply { textSize = 12f; color = Color.BLACK }
    val boldPaint = Paint().apply { isFakeBoldText = true; textSize = 12f; color = Color.BLACK }
    val mutedPaint = Paint().apply { textSize = 11f; color = Color.DKGRAY }
    val linePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }

    val doc = PdfDocument()
    var pageNumber = 1
    var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
    var canvas = page.canvas
    // drawText places text on its baseline, so the first line sits at 56 and leaves room above it
    // for the 20-point title.
    var y = margin + 16f

    canvas.drawText("BON DE COMMANDE", margin, y, titlePaint)
    y += 22f
    canvas.drawText(po.reference, margin, y, subPaint)
    // Subtracting 22 moves the status back to the title's baseline. Subtracting its measured width
    // from the right margin right-aligns it.
    canvas.drawText(PurchaseOrder.statusLabel(po.status), pageWidth - margin - boldPaint.measureText(PurchaseOrder.statusLabel(po.status)), y - 22f, boldPaint)
    y += 26f

    canvas.drawText("Fournisseur : ${po.supplierName ?: "—"}", margin, y, textPaint); y += 16f
    canvas.drawText("Date de commande : ${pdfDate(po.orderedAt)}", margin, y, textPaint); y += 16f
    // When there is no expected date, this line is skipped and the table starts 16 points higher.
    po.expectedAt?.let { canvas.drawText("Livraison prévue : ${pdfDate(it)}", margin, y, textPaint); y += 16f }

    y += 10f
    canvas.drawText("Article", margin, y, boldPaint)
    canvas.drawText("Qté", colQty, y, boldPaint)
    canvas.drawText("P.U.", colPu, y, boldPaint)
    canvas.drawText("Total", colTotal, y, boldPaint)
    y += 6f
    canvas.drawLine(margin, y, pageWidth - margin, y, linePaint)
    y += 16f

    for (line in po.lines) {
        // With a height of 842, a new page starts once y passes 752. Rows on the new page begin at
        // the top, and the column headers are not drawn again.
        if (y > pageHeight - 90f) {
            doc.finishPage(page)
            pageNumber++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            // Each page has its own canvas, so the reference must be replaced together with the
            // page, or later rows would go to the finished page.
            canvas = page.canvas
            y = margin + 16f
        }
        // Names are cut to 42 characters so that a long name does not run into the quantity
        // column.
        canvas.drawText(line.name.take(42), margin, y, textPaint)
        // The quantity and its unit share one cell, for example "2 kg".
        canvas.drawText("${trimQty(line.quantity)} ${line.unit}", colQty, y, textPaint)
        canvas.drawText(formatFcfa(line.unitPriceFcfa), colPu, y, textPaint)
        canvas.drawText(formatFcfa(line.lineTotal), colTotal, y, textPaint)
        y += 18f
    }

    y += 6f
    canvas.drawLine(margin, y, pageWidth - margin, y, linePaint)
    y += 22f
    val totalText = "TOTAL : ${formatFcfa(po.totalFcfa)}"
    canvas.drawText(totalText, pageWidth - margin - boldPaint.measureText(totalText), y, boldPaint)
    // The note is drawn only when it is present and not blank. It is cut to 90 characters on a
    // single line.
    po.note?.takeIf { it.isNotBlank() }?.let {
        y += 30f
        canvas.drawText("Note :", margin, y, mutedPaint); y += 15f
        canvas.drawText(it.take(90), margin, y, textPaint)
    }

    // The open page must be finished before writeTo, or the document cannot be written.
    doc.finishPage(page)

    val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
    // Slashes in the reference become dashes, so "A/1" gives "A-1.pdf" and not a subfolder.
    // Building the same reference again overwrites the earlier file.
    val file = File(dir, "${po.reference.replace("/", "-")}.pdf")
    FileOutputStream(file).use { doc.writeTo(it) }
    // use closes the stream, and close then releases the document's resources once the bytes are
    // on disk.
    doc.close()
    return file
}

/**
 * Uses the same layout and page-break rule as the purchase order. It shows only one date line and
 * no note.
 */
fun buildDeliveryNotePdf(context: Context, dn: DeliveryNote): File {
    val pageWidth = 595
    val pageHeight = 842
    val margin = 40f
    val colQty = margin + 280f
    val colPu = margin + 360f
    val colTotal = margin + 460f

    val titlePaint = Paint().apply { isFakeBoldText = true; textSize = 20f; color = Color.BLACK }
    val subPaint = Paint().apply { isFakeBoldText = true; textSize = 13f; color = Color.rgb(79, 70, 229) }
    val textPaint = Paint().apply { textSize = 12f; color = Color.BLACK }
    val boldPaint = Paint().apply { isFakeBoldText = true; textSize = 12f; color = Color.BLACK }
    val linePaint = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }

    val doc = PdfDocument()
    var pageNumber = 1
    var page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
    var canvas = page.canvas
    var y = margin + 16f

    canvas.drawText("BORDEREAU DE LIVRAISON", margin, y, titlePaint)
    y += 22f
    canvas.drawText(dn.reference, margin, y, subPaint)
    val statusLabel = DeliveryNote.statusLabel(dn.status)
    // The status label is measured once and drawn right-aligned on the title's baseline.
    canvas.drawText(statusLabel, pageWidth - margin - boldPaint.measureText(statusLabel), y - 22f, boldPaint)
    y += 26f

    canvas.drawText("Fournisseur : ${dn.supplierName ?: "—"}", margin, y, textPaint); y += 16f
    canvas.drawText("Date : ${pdfDate(dn.dateMillis)}", margin, y, textPaint); y += 16f

    y += 10f
    canvas.drawText("Article", margin, y, boldPaint)
    canvas.drawText("Qté", colQty, y, boldPaint)
    canvas.drawText("P.U.", colPu, y, boldPaint)
    canvas.drawText("Total", colTotal, y, boldPaint)
    y += 6f
    canvas.drawLine(margin, y, pageWidth - margin, y, linePaint)
    y += 16f

    for (line in dn.lines) {
        // A new page is triggered at the same 752-point threshold as the purchase order.
        if (y > pageHeight - 90f) {
            doc.finishPage(page)
            pageNumber++
            page = doc.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            canvas = page.canvas
            y = margin + 16f
        }
        canvas.drawText(line.name.take(42), margin, y, textPaint)
        canvas.drawText("${trimQty(line.quantity)} ${line.unit}", colQty, y, textPaint)
        canvas.drawText(formatFcfa(line.unitPriceFcfa), colPu, y, textPaint)
        canvas.drawText(formatFcfa(line.lineTotal), colTotal, y, textPaint)
        y += 18f
    }

    y += 6f
    canvas.drawLine(margin, y, pageWidth - margin, y, linePaint)
    y += 22f
    val totalText = "TOTAL : ${formatFcfa(dn.totalFcfa)}"
    canvas.drawText(totalText, pageWidth - margin - boldPaint.measureText(totalText), y, boldPaint)

    // Closes the last page, or the only page when the note has few lines, before the file is
    // written.
    doc.finishPage(page)

    val dir = File(context.cacheDir, "receipts").apply { mkdirs() }
    // The file name follows the same slash-to-dash rule, so a delivery note and an order with the
    // same reference would share one file.
    val file = File(dir, "${dn.reference.replace("/", "-")}.pdf")
    FileOutputStream(file).use { doc.writeTo(it) }
    doc.close()
    return file
}

// ─── Partage / ouverture hors-écran ──────────────────────────────────────

private fun uriFor(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

/**
 * Tries an app that can view PDFs directly. If none is found, the user gets the share chooser
 * instead.
 */
fun openPdf(context: Context, file: File) {
    val uri = uriFor(context, file)
    val view = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/pdf")
        // Without this grant the viewer could not read the cache file through the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    try {
        context.startActivity(view)
    } catch (e: ActivityNotFoundException) {
        // ActivityNotFoundException is the only exception caught. Any other failure from
        // startActivity still propagates.
        sharePdf(context, file)
    }
}

fun sharePdf(context: Context, file: File) {
    val uri = uriFor(context, file)
    // ACTION_SEND carries the file as EXTRA_STREAM. The MIME type lets the chooser list only apps
    // that accept PDFs.
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "application/pdf"
        putExtra(Intent.EXTRA_STREAM, uri)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser is shown every time, with this French title.
    context.startActivity(Intent.createChooser(send, "Partager le document"))
}

/** Partage direct via WhatsApp si installé, sinon chooser générique. */
fun sharePdfToWhatsApp(context: Context, file: File) {
    val uri = uriFor(context, file)
    // The two packages are tried in order. The first one that starts returns at once, so the
    // second is tried only when the first is missing.
    val whatsAppPackages = listOf("com.whatsapp", "com.whatsapp.w4b")
    for (pkg in whatsAppPackages) {
        try {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // setPackage limits the intent to one app, so it fails with
                // ActivityNotFoundException when that app is not installed.
                setPackage(pkg)
            }
            context.startActivity(send)
            return
        } catch (e: ActivityNotFoundException) {
            // Essaie le paquet suivant
        }
    }
    // Reached only when both packages threw ActivityNotFoundException.
    sharePdf(context, file)
}

/** Construit le PDF du bon de commande et le partage. */
fun sharePurchaseOrderPdf(context: Context, po: PurchaseOrder) {
    // Writes a new file on every call before sharing it, so any earlier file with the same
    // reference is replaced.
    sharePdf(context, buildPurchaseOrderPdf(context, po))
}
