/*
 * Lists delivery notes and edits one, switching on the view model's openId. A null openId shows
 * the list, -1 shows an empty editor, and any other id shows an editor once current has loaded.
 * The editor keeps supplier, date and lines as saveable local state, with the lines held as a JSON
 * string that is parsed back into DocLine values on each recomposition and handed to create or
 * update. Saved notes also offer a PDF to open or share, and the status actions, where validation
 * and cancellation are shown only while the note is waiting. DeliveryStatusPill maps a status to
 * its pill colours.
 */
package com.jalriro.businessmanager.ui.procurement

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.DeliveryNote
import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.DangerContainer
import com.jalriro.businessmanager.ui.theme.DangerOnContainer
import com.jalriro.businessmanager.ui.theme.SuccessContainer
import com.jalriro.businessmanager.ui.theme.WarnContainer
import com.jalriro.businessmanager.ui.theme.WarnOnContainer

/** Bordereaux de livraison — liste + éditeur (fournisseur, date, lignes), validation qui entre le stock. */
@Composable
fun DeliveryNotesScreen(viewModel: DeliveryNotesViewModel, onBack: () -> Unit) {
    // The loaded note for a saved openId; the editor treats it as the note being edited.
    val current by viewModel.current.collectAsState()
    // -1 asks for a blank editor, while null means no editor is open.
    val openId by viewModel.openId.collectAsState()
    if (openId != null) {
        // Same rule as the purchase orders: a saved note waits for current before the editor is
        // seeded from it.
        if (openId == -1L || current != null) {
            // The wait matters because the editor seeds its saveable fields once. A note arriving
            // after the first composition would leave the fields blank.
            DeliveryNoteEditor(viewModel, current) { viewModel.close() }
        } else {
            // A loading indicator replaces the whole screen, top bar included, until current
            // arrives.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // Returning keeps the list scaffold out of composition while a note is open.
        return
    }
    val notes by viewModel.notes.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bordereaux de livraison") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Nouveau bordereau") },
                icon = { Icon(Icons.Outlined.Add, null) },
                onClick = { viewModel.openNew() },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // An empty list shows a hint that a delivery must be recorded before received stock is
            // entered.
            if (notes.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Aucun bordereau. Enregistrez une livraison pour entrer le stock reçu.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Keyed by note id so cards keep their identity as notes are added or removed;
                    // what a card shows and does comes from DeliveryNoteCardContent.
                    items(notes, key = { it.id }) { dn ->
                        ElevatedCard(Modifier.fillMaxWidth()) { DeliveryNoteCardContent(viewModel, dn) }
                    }
                }
            }
        }
    }
}

/**
 * Picks background and text colours from the status and hands them, with the status's label from
 * DeliveryNote.statusLabel, to StatusPill.
 */
@Composable
internal fun DeliveryStatusPill(status: String) {
    // Any status other than these two shows the waiting colours.
    val (bg, fg) = when (status) {
        DeliveryNote.STATUS_ANNULE -> DangerContainer to DangerOnContainer
        // Validated notes use a fixed colour literal for the text instead of a theme constant.
        DeliveryNote.STATUS_VALIDE -> SuccessContainer to Color(0xFF166534)
        else -> WarnContainer to WarnOnContainer
    }
    StatusPill(DeliveryNote.statusLabel(status), bg, fg)
}

/**
 * Edits a new note when existing is null, otherwise a saved one. Saving, updating or deleting
 * reports back through onDone, which the screen wires to close.
 */
@Composable
private fun DeliveryNoteEditor(vm: DeliveryNotesViewModel, existing: DeliveryNote?, onDone: () -> Unit) {
    val products by vm.products.collectAsState()
    val suppliers by vm.suppliers.collectAsState()
    val context = LocalContext.current
    // Plain remember: the overflow menu's open state is not restored after a configuration change.
    var menu by remember { mutableStateOf(false) }

    // These fields are seeded from existing only on first composition, which is why the screen
    // waits for current before showing a saved note.
    var supplierUuid by rememberSaveable { mutableStateOf(existing?.supplierUuid) }
    // A new note starts dated at the current time.
    var dateMillis by rememberSaveable { mutableStateOf(existing?.dateMillis ?: System.currentTimeMillis()) }
    // Lines are kept as a JSON string so they survive saved-state restore; a new note starts with
    // the empty array "[]".
    var itemsJson by rememberSaveable { mutableStateOf(existing?.itemsJson ?: "[]") }
    // Parsed on every recomposition, so lines and total always reflect the latest itemsJson.
    val lines = DocLine.parse(itemsJson)
    val total = DocLine.total(lines)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(existing?.reference ?: "Nouveau bordereau") },
                navigationIcon = { IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") } },
                actions = {
                    if (existing != null) {
                        // Only a saved note gets the menu, since the PDF is built from a stored
                        // note.
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "Plus") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // The PDF is built from existing, the note as saved, so edits not
                                // yet saved do not appear in it.
                                DropdownMenuItem(
                                    text = { Text("Ouvrir le PDF") },
                                    leadingIcon = { Icon(Icons.Outlined.PictureAsPdf, null) },
                                    onClick = { menu = false; openPdf(context, buildDeliveryNotePdf(context, existing)) },
                                )
                                // Sharing builds a fresh PDF the same way, again from the saved
                                // note rather than the editor's fields.
                                DropdownMenuItem(
                                    text = { Text("Partager sur WhatsApp") },
                                    leadingIcon = { Icon(Icons.Outlined.Share, null) },
                                    onClick = { menu = false; sharePdfToWhatsApp(context, buildDeliveryNotePdf(context, existing)) },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null pick clears the supplier; only the uuid is kept, and the supplier object is
            // looked up again when saving.
            SupplierPicker(suppliers, supplierUuid) { supplierUuid = it?.uuid }

            // The current date is passed to pickDate, and the chosen millis replace it.
            OutlinedButton(
                onClick = { pickDate(context, dateMillis) { dateMillis = it } },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Date de livraison : ${asShortDate(dateMillis)}") }

            // Each edit re-serialises the whole line list into itemsJson, which recomposes the
            // editor with the lines parsed from it.
            DocLinesEditor(lines, products) { itemsJson = DocLine.toJson(it) }

            // The total is recomputed from the parsed lines with DocLine.total on each
            // recomposition.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(formatFcfa(total), color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }

            // A note with no line cannot be saved.
            Button(
                onClick = {
                    val supplier = suppliers.firstOrNull { it.uuid == supplierUuid }
                    if (existing == null) vm.create(supplier, dateMillis, lines, onDone)
                    else vm.update(existing, supplier, dateMillis, lines, onDone)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = lines.isNotEmpty(),
            ) { Text(if (existing == null) "Enregistrer" else "Mettre à jour") }

            // Status actions appear only for a saved note, and they act on that saved note, not on
            // the editor's fields.
            if (existing != null) {
                DeliveryStatusActions(existing, vm, onDone)
            }
        }
    }
}

@Composable
private fun DeliveryStatusActions(dn: DeliveryNote, vm: DeliveryNotesViewModel, onDone: () -> Unit) {
    // Shows the status and, for a saved note, the actions that change it or delete it.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Statut : ${DeliveryNote.statusLabel(dn.status)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        // Validation adds the saved lines' quantities to stock; it is offered only while the note
        // waits, and the repository ignores a note that is already validated.
        if (dn.status == DeliveryNote.STATUS_EN_ATTENTE) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Validation and cancellation do not call onDone, so the editor stays open after
                // either one.
                Button(onClick = { vm.validate(dn) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Outlined.CheckCircle, null); Spacer(Modifier.width(4.dp)); Text("Valider (stock)")
                }
                // Cancelling only sets the status to STATUS_ANNULE; the note is kept and stays in
                // the list.
                OutlinedButton(onClick = { vm.setStatus(dn, DeliveryNote.STATUS_ANNULE) }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Outlined.Cancel, null); Spacer(Modifier.width(4.dp)); Text("Annuler")
                }
            }
        }
        // The delete runs first, then onDone closes the editor.
        OutlinedButton(
            onClick = { vm.delete(dn.id); onDone() },
            modifier = Modifier.fillMaxWidth(),
        ) { Icon(Icons.Outlined.Delete, null); Spacer(Modifier.width(4.dp)); Text("Supprimer le bordereau") }
    }
}
