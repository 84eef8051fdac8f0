/*
 * Draws an invoice with its lines on a white bitmap 480 pixels wide, as an image instead of
 * printer commands. The height is computed before drawing from fixed pixel allowances: one for the
 * header (with or without phone, address and client), 34 per line and a fixed footer. The drawing
 * then moves a single y baseline down through the same sections. Adding or resizing any drawn
 * element means changing both the allowance and the y steps, or content is clipped at the bottom
 * or blank space is left.
 */
package com.jalriro.businessmanager.ui.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.jalriro.businessmanager.data.InvoiceWithLines
import com.jalriro.businessmanager.ui.formatFcfa
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rendu d'une facture en image bitmap (canvas Android).
 */
object InvoiceRenderer {

    private const val WIDTH = 480
    private const val MARGIN = 20f

    fun buildBitmap(
        inv: InvoiceWithLines,
        shopName: String = "Horizons Business Manager",
        phone: String = "",
        address: String = "",
    ): Bitmap {
        val rowH = 34
        // en-tête : titre, coordonnées, n° de facture, client, filets
        val headerH = (if (phone.isNotBlank()) 24 else 0) + 74 +
            (if (address.isNotBlank()) 24 else 0) + 30 + 28 +
            (if (inv.invoice.clientName != null) 26 else 0) + 30 + 30
        val footerH = 124   // total + remerciement
        // Example: three lines with no phone, address or client give 3×34 + 192 + 124 = 418
        // pixels.
        val height = inv.lines.size * rowH + headerH + footerH

        val bmp = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)

        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 30f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 18f; textAlign = Paint.Align.CENTER }
        val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 22f }
        // Paint(body) copies the base settings, so each variant changes only its typeface,
        // alignment or size.
        val bodyBold = Paint(body).apply { typeface = Typeface.DEFAULT_BOLD }
        val bodyRight = Paint(body).apply { textAlign = Paint.Align.RIGHT }
        val bigRight = Paint(body).apply { typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.RIGHT; textSize = 26f }
        val rule = Paint().apply { color = Color.LTGRAY; strokeWidth = 1.5f }

        var y = 40f
        c.drawText(shopName, WIDTH / 2f, y, title); y += 28f
        if (phone.isNotBlank()) { c.drawText(phone, WIDTH / 2f, y, sub); y += 24f }
        if (address.isNotBlank()) { c.drawText(address, WIDTH / 2f, y, sub); y += 24f }
        y += 10f

        c.drawText("FACTURE N° ${inv.invoice.number}", MARGIN, y, bodyBold); y += 28f
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE).format(Date(inv.invoice.dateMillis))
        // y has already moved past the invoice number, so subtracting 28 puts the date on the same
        // baseline, right-aligned at the margin.
        c.drawText(date, WIDTH - MARGIN, y - 28f, bodyRight)
        if (inv.invoice.clientName != null) {
            c.drawText("Client : ${inv.invoice.clientName}", MARGIN, y, body); y += 26f
        }
        y += 4f
        c.drawLine(MARGIN, y, WIDTH - MARGIN, y, rule); y += 30f

        inv.lines.forEach { l ->
            val name = if (l.description.length > 26) l.description.take(25) + "…" else l.description
            c.drawText("${l.quantity} × $name", MARGIN, y, body)
            c.drawText(formatFcfa(l.lineTotalFcfa), WIDTH - MARGIN, y, bodyRight)
            // Each line advances by exactly rowH, matching the per-line share of the bitmap
            // height.
            y += rowH
        }
        y += 6f
        c.drawLine(MARGIN, y, WIDTH - MARGIN, y, rule); y += 40f
        c.drawText("TOTAL", MARGIN, y, bodyBold)
        // The total uses the larger bold right-aligned paint, on the same baseline as the TOTAL
        // label at the left margin.
        c.drawText(formatFcfa(inv.invoice.totalFcfa), WIDTH - MARGIN, y, bigRight)
        y += 44f
        c.drawText("Merci de votre confiance.", WIDTH / 2f, y, sub)

        return bmp
    }
}
