/*
 * Shows a button that prints a sale receipt on a paired Bluetooth printer picked from a dialog. A
 * click checks the connect permission first, then openPicker checks that Bluetooth is on and that
 * printers are paired, stores them and raises the dialog flag. Choosing a row closes the dialog
 * and launches printReceipt, which builds ESC/POS bytes, sends them to the printer's address and
 * reports the outcome by toast. The printers list and the showPicker flag are the only state these
 * steps share.
 */
package com.jalriro.businessmanager.ui.print

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.ui.sale.Receipt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Imprime le reçu sur une imprimante Bluetooth. On choisit l'imprimante parmi les appareils
 * appairés via [BluetoothPrinter].
 */
@Composable
fun BluetoothPrintButton(
    receipt: Receipt,
    shopName: String,
    phone: String,
    address: String,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is filled on each successful opening of the picker. Neither is kept across a
    // recreation, so the picker never comes back without its printers.
    val printers = remember { mutableStateOf(emptyList<BtPrinter>()) }
    // Set to true only by openPicker after it has stored a non-empty list, and set back to false
    // by cancel, outside dismissal or a choice.
    val showPicker = remember { mutableStateOf(false) }

    // Android 12+ exige BLUETOOTH_CONNECT — on le demande au premier clic si besoin.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) openPicker(context, printers, showPicker) else toast(context, "Permission Bluetooth refusée.")
    }

    // Below API 31 the check is skipped and the picker opens directly. Above it, a missing
    // permission goes through permLauncher, whose callback opens the picker only when the
    // permission is granted and otherwise shows a refusal toast.
    fun pickPrinter() {
        val needsPerm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !BluetoothPrinter.hasConnectPermission(context)
        if (needsPerm) {
            permLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            openPicker(context, printers, showPicker)
        }
    }

    OutlinedButton(onClick = { pickPrinter() }, modifier = modifier.fillMaxWidth()) {
        Icon(Icons.Default.Bluetooth, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Imprimer Bluetooth")
    }

    if (showPicker.value) {
        AlertDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = {},
            dismissButton = { TextButton({ showPicker.value = false }) { Text("Annuler") } },
            title = { Text("Choisir l'imprimante") },
            text = {
                Column {
                    // Each paired printer becomes one row. Tapping a row hides the dialog, then
                    // starts printing in the scope from rememberCoroutineScope, which is cancelled
                    // if this composable leaves the composition.
                    printers.value.forEach { p ->
                        TextButton(
                            onClick = {
                                showPicker.value = false
                                scope.launch { printReceipt(receipt, shopName, phone, address, context, p) }
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { printerLabel(p) }
                    }
                }
            },
        )
    }
}

/**
 * Used by the permission callback, openPicker and printReceipt, so every failure path ends in a
 * long toast rather than a dialog.
 */
private fun toast(context: Context, msg: String) =
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

/**
 * Each guard shows a toast and returns without touching either state. For example, with Bluetooth
 * off the user sees only the "Activez" toast, and with zero paired printers the dialog stays
 * closed.
 */
private fun openPicker(
    context: Context,
    printers: MutableState<List<BtPrinter>>,
    showPicker: MutableState<Boolean>,
) {
    if (!BluetoothPrinter.isEnabled(context)) {
        toast(context, "Activez le Bluetooth, puis réessayez.")
        return
    }
    val list = BluetoothPrinter.pairedPrinters(context)
    if (list.isEmpty()) {
        toast(context, "Aucune imprimante appairée. Appairez-la dans les réglages Bluetooth du téléphone.")
        return
    }
    printers.value = list
    showPicker.value = true
}

/** Envoie le reçu en ESC/POS à [printer] et signale le résultat par un toast. */
private suspend fun printReceipt(
    receipt: Receipt,
    shopName: String,
    phone: String,
    address: String,
    context: Context,
    printer: BtPrinter,
) {
    val bytes = BluetoothPrinter.buildEscPos(receipt, shopName, phone, address)
    // Only the address is passed to print. The name serves just the messages.
    val result = BluetoothPrinter.print(context, printer.address, bytes)
    // Toasts need the main thread, whatever dispatcher the caller's scope resumes on.
    withContext(Dispatchers.Main) {
        // The outcome is a Result. A failure whose message is null falls back to the printer name,
        // so the toast reads "Impression impossible : " followed by that name.
        result.onSuccess { toast(context, "Reçu envoyé à ${printer.name}.") }
            .onFailure { toast(context, "Impression impossible : ${it.message ?: printer.name}") }
    }
}

/** Nom de l'imprimante et son adresse, dans la liste de choix. */
@Composable
private fun printerLabel(printer: BtPrinter) {
    // The name is shown on top with the address below in smaller type, so two printers sharing a
    // name can still be told apart.
    Column(Modifier.fillMaxWidth()) {
        Text(printer.name)
        Text(printer.address, style = MaterialTheme.typography.bodySmall)
    }
}
