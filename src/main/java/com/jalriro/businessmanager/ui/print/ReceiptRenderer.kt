/*
 * Draws a sale receipt onto a fixed-width white bitmap for the print and share functions.
 * buildBitmap estimates the height from which optional sections will appear and allocates the
 * bitmap once. It then draws from top to bottom by advancing one baseline y through the header,
 * item lines, optional discount block, totals and footer. The height estimate and the drawing
 * spacing are kept apart, so changing one section's spacing means editing both.
 */
package com.jalriro.businessmanager.ui.print

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.sale.Receipt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Dessine le reçu de vente en bitmap (384 px de large) :
 * logo, boutique, contacts, adresse, lignes, sous-total,
 * remises (promos / remise), total, règlement.
 */
object ReceiptRenderer {

    /**
     * Bitmap width in pixels; centred text uses half of it, and right-aligned amounts end at WIDTH
     * minus MARGIN, which is 368.
     */
    private const val WIDTH = 384
    private const val MARGIN = 16f
    /**
     * Logos wider than this are scaled down to it, and narrower ones are drawn at their own size.
     */
    private const val LOGO_MAX_W = 200

    fun buildBitmap(
        receipt: Receipt,
        shopName: String = "Horizons Business Manager",
        phone: String = "",
        address: String = "",
        logo: Bitmap? = null,
    ): Bitmap {
        val scaledLogo = logo?.let { scaleLogo(it) }
        val perLine = 30
        val hasPhone = phone.isNotBlank()
        val hasAddr = address.isNotBlank()

        // Example: with no logo, phone, address or client, this gives 24+34+26+26+30 = 140 pixels.
        val headerHeight =
            (if (scaledLogo != null) scaledLogo.height + 12 else 0) +
            24 /*margin*/ + 34 /*shop*/ + (if (hasPhone) 24 else 0) +
            (if (hasAddr) 24 else 0) + 26 /*receipt title*/ + 26 /*date*/ +
            (if (receipt.clientName != null) 24 else 0) + 30 /*rule+margin*/
        // A fixed 240 covers the total, paid, change, rules and footer, plus 30 for the subtotal
        // row and 28 for each promo, discount or credit row that is present.
        val totalsHeight =
            240 + // rules + total + paid/change + footer
            (if (receipt.discount > 0 || receipt.promo > 0) 30 else 0) +
            (if (receipt.promo > 0) 28 else 0) +
            (if (receipt.discount > 0) 28 else 0) +
            (if (receipt.credit > 0) 28 else 0)
        // Example: that 140-pixel header, three lines and no discount or credit give 140 + 3*30 +
        // 240 = 470 pixels.
        val height = headerHeight + receipt.lines.size * perLine + totalsHeight

        val bmp = Bitmap.createBitmap(WIDTH, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)

        val black = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        val title = Paint(black).apply { textSize = 26f; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER }
        val center = Paint(black).apply { color = Color.DKGRAY; textSize = 18f; textAlign = Paint.Align.CENTER }
        val left = Paint(black).apply { textSize = 22f }
        val right = Paint(black).apply { textSize = 22f; textAlign = Paint.Align.RIGHT }
        val boldLeft = Paint(left).apply { typeface = Typeface.DEFAULT_BOLD }
        val boldRight = Paint(right).apply { typeface = Typeface.DEFAULT_BOLD; textSize = 24f }
        val rule = Paint().apply { color = Color.LTGRAY; strokeWidth = 1f }

        val cx = WIDTH / 2f
        val rx = WIDTH - MARGIN
        // y is the text baseline for drawText and the top edge for the logo; each section draws at
        // y and then advances it.
        var y = 24f

        if (scaledLogo != null) {
            canvas.drawBitmap(scaledLogo, (WIDTH - scaledLogo.width) / 2f, y, null)
            y += scaledLogo.height + 12
        }
        y += 10f; canvas.drawText(shopName, cx, y, title); y += 28f
        if (hasPhone) { canvas.drawText(phone, cx, y, center); y += 24f }
        if (hasAddr) { canvas.drawText(address, cx, y, center); y += 24f }
        canvas.drawText("REÇU DE VENTE", cx, y, center); y += 26f
        canvas.drawText(date(receipt.time), cx, y, center); y += 26f
        receipt.clientName?.let { canvas.drawText("Client : $it", cx, y, center); y += 24f }
        canvas.drawLine(MARGIN, y, rx, y, rule); y += 30f

        for (line in receipt.lines) {
            // Names over 18 characters are cut to 17 plus an ellipsis, so a 20-character name
            // keeps its first 17 characters and the row stays 18 long.
            val name = if (line.product.name.length > 18) line.product.name.take(17) + "…" else line.product.name
            canvas.drawText("${line.quantity} × $name", MARGIN, y, left)
            canvas.drawText(formatFcfa(line.lineTotal), rx, y, right)
            y += perLine
        }
        y += 6f; canvas.drawLine(MARGIN, y, rx, y, rule); y += 30f

        // The subtotal and deduction rows appear only when promo or discount is positive;
        // otherwise TOTAL follows the item rule directly.
        if (receipt.discount > 0 || receipt.promo > 0) {
            canvas.drawText("Sous-total", MARGIN, y, left); canvas.drawText(formatFcfa(receipt.subtotal), rx, y, right); y += 28f
            if (receipt.promo > 0) {
                canvas.drawText("Remise promotions", MARGIN, y, left)
                canvas.drawText("-${formatFcfa(receipt.promo)}", rx, y, right); y += 28f
            }
            if (receipt.discount > 0) {
                canvas.drawText("Remise", MARGIN, y, left)
                canvas.drawText("-${formatFcfa(receipt.discount)}", rx, y, right); y += 28f
            }
            y += 2f
        }
        canvas.drawText("TOTAL", MARGIN, y, boldLeft)
        canvas.drawText(formatFcfa(receipt.total), rx, y, boldRight); y += 32f
        canvas.drawText("Reçu", MARGIN, y, left)
        canvas.drawText(formatFcfa(receipt.paid), rx, y, right); y += 28f
        canvas.drawText("Monnaie", MARGIN, y, left)
        canvas.drawText(formatFcfa(receipt.change), rx, y, right); y += 28f
        if (receipt.credit > 0) {
            canvas.drawText("Reste a credit", MARGIN, y, left)
            canvas.drawText(formatFcfa(receipt.credit), rx, y, right); y += 28f
        }
        y += 8f; canvas.drawLine(MARGIN, y, rx, y, rule); y += 34f
        canvas.drawText("Merci de votre visite !", cx, y, center)

        return bmp
    }

    private fun scaleLogo(src: Bitmap): Bitmap {
        // Returns the source bitmap itself, not a copy, when it is already narrow enough.
        if (src.width <= LOGO_MAX_W) return src
        val ratio = LOGO_MAX_W.toFloat() / src.width
        // The height keeps the aspect ratio and is at least 1, so 400x100 becomes 200x50.
        return Bitmap.createScaledBitmap(src, LOGO_MAX_W, (src.height * ratio).toInt().coerceAtLeast(1), true)
    }

    /**
     * t is in epoch milliseconds and is formatted as day/month/year with 24-hour time.
     */
    private fun date(t: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(t))
}
