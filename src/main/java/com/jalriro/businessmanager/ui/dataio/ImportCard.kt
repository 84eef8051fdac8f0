/*
 * Renders the import section of the data import/export screen as a Compose column with a title, a
 * note, type chips, an optional CSV template download, a pick button and status lines. The chips
 * write the shared importType state, and the template button, the picker's MIME type and the
 * button label all read it, so they follow the selected chip. The view model supplies the type
 * list, the busy flag, the error and the result counts. clearMessages runs on each chip change and
 * before each pick, so an earlier outcome is gone before a new one arrives.
 */
package com.jalriro.businessmanager.ui.dataio

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Content of the import card in ImportExportScreen.
internal class ImportCard(
    private val vm: ImportExportViewModel,
    private val importType: MutableState<String>,
    private val context: Context,
    private val picker: ManagedActivityResultLauncher<String, Uri?>
) {
    /**
     * Reads importType.value and the view model's busy, error and result while composing, so every
     * branch below is chosen from their current values.
     */
    @Composable
    fun Content() {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.Upload, contentDescription = null)
                        Text(
                            "  Importer",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                    }
                    Text(
                        "Chargez un fichier au même format. Les entrées existantes (reconnues " +
                            "par leur nom) sont mises à jour, les nouvelles sont créées. Rien n'est supprimé.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // FlowRow wraps the chips onto more lines when they do not fit across the
                    // card.
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        importChips(vm, importType)
                    }
                    // The "backup" key means a JSON restore, which has no CSV template, so the
                    // template link is hidden for it.
                    if (importType.value != "backup") {
                        // buildTemplate gets the selected key and calls back with a file name and
                        // content, which writeAndShare writes and shares as text/csv.
                        TextButton(onClick = {
                            vm.buildTemplate(importType.value) { fn, c ->
                                writeAndShare(context, fn, c, "text/csv")
                            }
                        }) { templateButtonLabel() }
                    }
                    Button(
                        onClick = {
                            vm.clearMessages()
                            picker.launch(if (importType.value == "backup") "application/json" else "*/*")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !vm.busy
                    ) { importButtonLabel(importType) }
                    if (vm.busy) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.padding(end = 10.dp),
                                strokeWidth = 2.dp
                            )
                            Text("Traitement…", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Error and result are separate optional values, so both lines can show at the
                    // same time if both are set.
                    vm.error?.let {
                        Text(
                            it,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // For example, created 3, updated 2 and skipped 0 give "Import terminé : 3
                    // créé(s), 2 mis à jour.", while skipped 1 adds ", 1 ignoré(s)" before the
                    // period.
                    vm.result?.let { r ->
                        Text(
                            "Import terminé : ${r.created} créé(s), ${r.updated} mis à jour" +
                                (if (r.skipped > 0) ", ${r.skipped} ignoré(s)" else "") + ".",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
    }
}

/** Une puce par type importable, plus la sauvegarde JSON ("backup"). */
@Composable
private fun importChips(vm: ImportExportViewModel, importType: MutableState<String>) {
    (vm.types + ("backup" to "Sauvegarde JSON")).forEach { (key, label) ->
        FilterChip(
            selected = importType.value == key,
            onClick = { importType.value = key; vm.clearMessages() },
            label = { Text(label) },
        )
    }
}

@Composable
private fun templateButtonLabel() = Text("Télécharger le modèle CSV")

/**
 * Uses the same "backup" check as the picker filter, so the label always matches the kind of file
 * requested.
 */
@Composable
private fun importButtonLabel(importType: MutableState<String>) =
    Text(if (importType.value == "backup") "Restaurer une sauvegarde JSON" else "Choisir un fichier CSV")
