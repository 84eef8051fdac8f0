/*
 * Shows the receipt after a sale is paid: a confirmation header with the date and an optional
 * client, a card listing the sold lines and totals, then print, PDF and Bluetooth actions and
 * navigation buttons. Shop details come from SettingsStore and, with an optional logo decoded from
 * a file path, go to ReceiptRenderer to build one bitmap. Both the print action and the PDF share
 * action reuse that bitmap. KV lays out each label/value row of the totals block. The Bluetooth
 * button is given the receipt and shop fields directly, not the bitmap.
 */
package com.jalriro.businessmanager.ui.sale

import android.graphics.BitmapFactory
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.data.paymentMethodLabel
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.print.BluetoothPrintButton
import com.jalriro.businessmanager.ui.print.ReceiptRenderer
import com.jalriro.businessmanager.ui.print.printReceiptBitmap
import com.jalriro.businessmanager.ui.print.shareReceiptPdf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Reçu affiché après encaissement, avec impression et partage PDF. */
@Composable
fun ReceiptScreen(
    receipt: Receipt,
    onNewSale: () -> Unit,
    onHome: () -> Unit,
) {
    // The context builds SettingsStore and is captured by the print and share click handlers.
    val context = LocalContext.current

    /** Infos boutique (réglages) + logo optionnel, pour l'en-tête du reçu imprimé. */
    val settings = remember { SettingsStore(context) }
    // The shop name and logo path are read again on every recomposition, while the settings object
    // itself is remembered and created only once.
    val shopName = settings.displayName()
    val logoPath = settings.logoPath
    // The logo is decoded again only when logoPath changes. A null path gives a null logo.
    // BitmapFactory.decodeFile also returns null for a file it cannot decode, so the renderer may
    // receive null either way.
    val logo = remember(logoPath) {
        settings.logoPath?.let { path -> BitmapFactory.decodeFile(path) }
    }

    // The bitmap is keyed on the receipt alone. A change to the shop name, phone, address or logo
    // while the same receipt is shown keeps the previously rendered bitmap.
    val bitmap = remember(receipt) {
        ReceiptRenderer.buildBitmap(receipt, shopName, settings.phone, settings.address, logo)
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                Icons.Filled.CheckCircle, null, Modifier.padding(top = 12.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text("Vente encaissée", style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp))
            // receipt.time is treated as epoch milliseconds by Date. It is formatted with a fixed
            // French pattern and cached per timestamp, so recompositions do not reformat it.
            val dateText = remember(receipt.time) {
                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE).format(Date(receipt.time))
            }
            Text(dateText, style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The client row appears only when clientName is non-null.
            receipt.clientName?.let {
                Text("Client : $it", style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium, modifier = Modifier.padding(top = 4.dp))
            }

            Card(modifier = Modifier.fillMaxWidth().padding(top = 20.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each line shows "quantity × name" with its line total. Giving the name
                    // weight(1f) lets long names wrap while the amount keeps its natural width on
                    // the right.
                    receipt.lines.forEach { line ->
                        Row(Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top) {
                            Text("${line.quantity} × ${line.product.name}",
                                modifier = Modifier.weight(1f))
                            Text(formatFcfa(line.lineTotal), fontWeight = FontWeight.Medium)
                        }
                    }
                    HorizontalDivider()
                    // Subtotal and reductions appear only if either reduction is positive. For
                    // example, promo 0 and discount 500 show the subtotal and "Remise -500", but
                    // no promotions row.
                    if (receipt.discount > 0 || receipt.promo > 0) {
                        KV("Sous-total", formatFcfa(receipt.subtotal))
                        if (receipt.promo > 0)
                            KV("Remise promotions", "-${formatFcfa(receipt.promo)}")
                        if (receipt.discount > 0)
                            KV("Remise", "-${formatFcfa(receipt.discount)}")
                    }
                    // The total is always shown, and it is the only row drawn with big emphasis.
                    KV("Total", formatFcfa(receipt.total), big = true)
                    KV("Reçu", formatFcfa(receipt.paid))
                    KV("Monnaie rendue", formatFcfa(receipt.change))
                    // The credit row appears only for a positive remaining balance.
                    if (receipt.credit > 0)
                        KV("Reste à crédit", formatFcfa(receipt.credit))
                    // The per-method breakdown is listed only for split payments. A single payment
                    // adds no divider and no method rows.
                    if (receipt.payments.size > 1) {
                        HorizontalDivider()
                        receipt.payments.forEach { p ->
                            KV(paymentMethodLabel(p.method), formatFcfa(p.amountFcfa))
                        }
                    }
                }
            }

            Row(Modifier.fillMaxWidth().padding(top = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons pass the same remembered bitmap, so the printed and shared outputs
                // match the rendered receipt.
                OutlinedButton(
                    onClick = { printReceiptBitmap(context, bitmap) },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Print, null); Spacer(Modifier.width(8.dp)); Text("Imprimer") }
                OutlinedButton(
                    onClick = { shareReceiptPdf(context, bitmap) },
                    modifier = Modifier.weight(1f),
                ) { Icon(Icons.Filled.Share, null); Spacer(Modifier.width(8.dp)); Text("PDF") }
            }
            // The Bluetooth button gets the raw receipt and shop text fields and no logo, so it
            // does its own formatting rather than using the bitmap.
            BluetoothPrintButton(
                receipt,
                shopName,
                settings.phone,
                settings.address,
                Modifier.padding(top = 12.dp),
            )
            // Navigation is left to the caller's callbacks. "Nouvelle vente" is the filled,
            // primary button.
            Row(Modifier.fillMaxWidth().padding(top = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onHome, modifier = Modifier.weight(1f),
                    content = { Text("Accueil") })
                Button(onClick = onNewSale, modifier = Modifier.weight(1f),
                    content = { Text("Nouvelle vente") })
            }
        }
    }
}

/** Ligne « libellé ↔ valeur » du reçu. */
@Composable
private fun KV(key: String, value: String, big: Boolean = false) {
    // The label sits on the left in a muted colour and the value on the right. The big flag
    // switches the value's weight, type style and colour together.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top) {
        Text(key, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            value,
            fontWeight = if (big) FontWeight.Bold else FontWeight.Normal,
            style = if (big) MaterialTheme.typography.titleMedium
            else MaterialTheme.typography.bodyLarge,
            color = if (big) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
    }
}
