/*
 * Turns a sale receipt into an ESC/POS byte stream and sends bytes to a paired thermal printer
 * over a classic Bluetooth RFCOMM socket. buildEscPos works without any connection: it chains the
 * esc, text and nl stream helpers, with row and money laying out the amounts. print then takes a
 * device address, such as one from pairedPrinters, and those bytes. Every line of text is sized to
 * COLS characters and passes through ascii before it is written.
 */
package com.jalriro.businessmanager.ui.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.jalriro.businessmanager.ui.sale.Receipt
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.text.Charsets

/**
 * Impression thermique Bluetooth — cliente SPP (RFCOMM) + ESC/POS.
 */
object BluetoothPrinter {
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * Shared by the dashed separators and by row, so every two-column line is exactly this wide
     * unless the amount itself is longer.
     */
    private const val COLS = 32                   // largeur de ligne en caractères

    /**
     * Before Android 12 (API S) BLUETOOTH_CONNECT does not exist, so the check passes without
     * asking.
     */
    fun hasConnectPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Null when the service is missing or the device has no Bluetooth adapter, which lets callers
     * fall back to an empty list or a failure.
     */
    private fun adapter(context: Context): BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun isEnabled(context: Context): Boolean = adapter(context)?.isEnabled == true

    /** Imprimantes déjà associées. Vide si permission absente ou Bluetooth indisponible. */
    @SuppressLint("MissingPermission")
    fun pairedPrinters(context: Context): List<BtPrinter> {
        val a = adapter(context) ?: return emptyList()
        return try {
            // A device without a readable name is listed under its address, so name is never null.
            a.bondedDevices.map { BtPrinter(it.name ?: it.address, it.address) }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /** Envoie des octets à l'imprimante [address] (Bluetooth classique SPP). */
    @SuppressLint("MissingPermission")
    suspend fun print(context: Context, address: String, bytes: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher because connect, write and the pause below all block the
            // thread.
            val a = adapter(context) ?: return@withContext Result.failure(IllegalStateException("Bluetooth indisponible"))
            var socket: BluetoothSocket? = null
            try {
                val device = a.getRemoteDevice(address)
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                // Discovery is cancelled before connecting, and a missing permission here is
                // ignored so the connection is still attempted.
                try { a.cancelDiscovery() } catch (_: SecurityException) {}
                socket.connect()
                socket.outputStream.use {
                    it.write(bytes)
                    it.flush()
                    Thread.sleep(300)            // pause avant la fermeture du flux
                }
                // Closing the output stream in use does not release the socket itself, hence the
                // explicit close.
                socket.close()
                Result.success(Unit)
            } catch (e: Exception) {
                // A failed connect or write still releases the socket.
                try { socket?.close() } catch (_: IOException) {}
                Result.failure(e)
            }
        }

    // ------------------------------------------------------------------
    // ESC/POS builder (texte ASCII uniquement → accents translittérés)
    // ------------------------------------------------------------------

    fun buildEscPos(
        receipt: Receipt,
        shopName: String = "Horizons Business Manager",
        phone: String = "",
        address: String = "",
    ): ByteArray {
        // Bytes go into memory only; nothing is sent until print is called with the result.
        val out = ByteArrayOutputStream()
        // Init
        out.esc(0x1B, 0x40)
        // En-tête centré gras
        out.esc(0x1B, 0x61, 1)                  // align center
        out.esc(0x1B, 0x45, 1)                  // bold on
        out.text(shopName).nl()
        out.esc(0x1B, 0x45, 0)                  // bold off
        if (phone.isNotBlank()) out.text(phone).nl()
        if (address.isNotBlank()) out.text(address).nl()
        out.text("RECU DE VENTE").nl()
        out.text(date(receipt.time)).nl()
        receipt.clientName?.let { out.text("Client: $it").nl() }
        out.esc(0x1B, 0x61, 0)                  // align left
        out.text("-".repeat(COLS)).nl()

        // The left column is the quantity and product name, and row truncates it if it would reach
        // the amount.
        receipt.lines.forEach { l ->
            val left = "${l.quantity} x ${l.product.name}"
            out.text(row(left, money(l.lineTotal))).nl()
        }
        out.text("-".repeat(COLS)).nl()
        // The subtotal block appears only when a promotion or discount applies, and each reduction
        // is printed as a negative amount.
        if (receipt.discount > 0 || receipt.promo > 0) {
            out.text(row("Sous-total", money(receipt.subtotal))).nl()
            if (receipt.promo > 0) out.text(row("Remise promo", "-" + money(receipt.promo))).nl()
            if (receipt.discount > 0) out.text(row("Remise", "-" + money(receipt.discount))).nl()
        }
        out.esc(0x1B, 0x45, 1)
        out.text(row("TOTAL", money(receipt.total))).nl()
        out.esc(0x1B, 0x45, 0)
        out.text(row("Recu", money(receipt.paid))).nl()
        out.text(row("Monnaie", money(receipt.change))).nl()
        // Only an unpaid remainder above zero is printed.
        if (receipt.credit > 0) out.text(row("Reste a credit", money(receipt.credit))).nl()

        out.esc(0x1B, 0x61, 1)
        out.nl().text("Merci de votre visite !").nl()
        out.nl().nl().nl()
        // Coupe partielle
        out.esc(0x1D, 0x56, 0x42, 0x00)
        return out.toByteArray()
    }

    // --- helpers octets ---
    private fun ByteArrayOutputStream.esc(vararg b: Int) { write(b.map { it.toByte() }.toByteArray()) }
    /**
     * Returns the stream so text and nl can be chained on one line.
     */
    private fun ByteArrayOutputStream.text(s: String): ByteArrayOutputStream { write(ascii(s)); return this }
    private fun ByteArrayOutputStream.nl(): ByteArrayOutputStream { write(0x0A); return this }

    /** Translittère en ASCII (é→e, …) en retirant les diacritiques. */
    private fun ascii(s: String): ByteArray {
        val n = Normalizer.normalize(s, Normalizer.Form.NFD)
        // After NFD decomposition an accented letter becomes its base letter plus combining marks
        // (é becomes e plus an acute accent), and removing the \p{Mn} marks leaves the plain
        // letter.
        val clean = n.replace(Regex("\\p{Mn}+"), "")
        // Characters with no ASCII form, such as the ellipsis or ×, are not removed by the step
        // above; US_ASCII encoding replaces them with '?'.
        return clean.toByteArray(Charsets.US_ASCII)
    }

    /**
     * Groups digits in threes from the right with spaces: 1234567 becomes "1 234 567 F" and -1500
     * becomes "-1 500 F".
     */
    private fun money(v: Long): String {
        val s = abs(v).toString()
        val grouped = s.foldIndexed(StringBuilder()) { i, acc, c ->
            if (i > 0 && (s.length - i) % 3 == 0) acc.append(' ')
            acc.append(c)
        }.toString()
        return (if (v < 0) "-" else "") + grouped + " F"
    }

    /** Ligne à deux colonnes (gauche + montant aligné à droite) sur COLS. */
    private fun row(left: String, right: String): String {
        // One column is reserved as the minimum gap. With right "1 500 F" (7 chars), maxLeft is
        // 24, so a 30-char left keeps its first 24 chars and gets one space.
        val maxLeft = COLS - right.length - 1
        val l = if (left.length > maxLeft) left.take(maxLeft) else left
        // Pads the line out to COLS; coerceAtLeast keeps at least one space between the columns.
        val spaces = (COLS - l.length - right.length).coerceAtLeast(1)
        return l + " ".repeat(spaces) + right
    }

    /**
     * A new formatter is created on each call, with a fixed French locale so the output does not
     * depend on the device settings.
     */
    private fun date(t: Long): String =
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(t))
}
