package com.jalriro.businessmanager.ui.procurement

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.jalriro.businessmanager.data.Supplier

/** Choix du fournisseur d'un document ; null = sans fournisseur. */
@Composable
internal fun SupplierPicker(suppliers: List<Supplier>, selectedUuid: String?, onPick: (Supplier?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    val selected = selectedUuid?.let { uuid -> suppliers.firstOrNull { it.uuid == uuid } }
    Box(Modifier.fillMaxWidth()) {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(selected?.let { "Fournisseur : ${it.name}" } ?: "Choisir un fournisseur")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Sans fournisseur") }, onClick = { open = false; onPick(null) })
            suppliers.forEach { s ->
                DropdownMenuItem(text = { Text(s.name) }, onClick = { open = false; onPick(s) })
            }
        }
    }
}
