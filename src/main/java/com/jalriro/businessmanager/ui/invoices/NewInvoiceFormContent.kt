/*
 * Renders the new-invoice form as one scrolling column: a client text field, the current draft
 * lines each with a delete button, an add-line button, a total box and a save button. All state is
 * hoisted, so the caller owns the client text, the line list, the dialog flag and the total, and
 * this function only reads or mutates them. Adding a line only raises showLineDialog, so whatever
 * appends to lines sits with the caller. Saving hands the client text and a copy of the lines to
 * onSave.
 */
package com.jalriro.businessmanager.ui.invoices

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.InvoiceDraftLine
import com.jalriro.businessmanager.ui.formatFcfa

/**
 * Nouvelle facture : client + lignes (alimentent l'encarré total).
 */
@Composable
internal fun NewInvoiceFormContent(
    padding: PaddingValues,
    clientState: MutableState<String>,
    lines: SnapshotStateList<InvoiceDraftLine>,
    showLineDialog: MutableState<Boolean>,
    total: Long,
    onSave: (client: String, lines: List<InvoiceDraftLine>) -> Unit,
) {
    // Both paddings come before verticalScroll, so they stay fixed around the viewport while only
    // the inner content scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Every keystroke is written straight into clientState, and reading .value here makes the
        // field recompose with the new text.
        OutlinedTextField(
            value = clientState.value,
            onValueChange = { clientState.value = it },
            label = { Text("Client ou identifiant libre *") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        Text(
            text = "Lignes",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        if (lines.isEmpty()) {
            Text(
                text = "Aucune ligne. Ajoutez-en une.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Iterating the snapshot list during composition subscribes to it, so any add or removal
        // redraws the rows; rows have no keys and are matched by position.
        lines.forEachIndexed { index, line ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // For example, quantity 3 and description "Sac" render as "3 × Sac".
                    Text("${line.quantity} × ${line.description}")
                    Text(
                        formatFcfa(line.lineTotal),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                // The index is the one captured in this composition; after removal the list
                // recomposes and the remaining rows get fresh indices.
                IconButton(onClick = { lines.removeAt(index) }) {
                    Icon(Icons.Filled.Delete, contentDescription = "Supprimer")
                }
            }
        }

        OutlinedButton(
            onClick = { showLineDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) {
            // No description is needed because the text beside the icon already labels the button.
            Icon(Icons.Filled.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Ajouter une ligne")
        }

        HorizontalDivider()

        // Encarré total
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("TOTAL", fontWeight = FontWeight.Bold)
            // The displayed amount is the total passed in by the caller, not a sum computed here
            // from lines.
            Text(
                formatFcfa(total),
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
        }

        // toList() passes a copy, so later edits to the state list do not change what onSave
        // received; the button is enabled only when at least one line exists.
        Button(
            onClick = { onSave(clientState.value, lines.toList()) },
            modifier = Modifier.fillMaxWidth(),
            enabled = lines.isNotEmpty(),
        ) { Text("Sauvegarder la facture") }
    }
}
