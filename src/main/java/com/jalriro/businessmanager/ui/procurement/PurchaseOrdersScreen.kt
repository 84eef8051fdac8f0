/*
 * Shows purchase orders as a card list and, when the view model reports an open order id, replaces
 * the whole screen with an editor. PurchaseOrdersScreen reads openId and current from
 * PurchaseOrdersViewModel. A null openId means the list, -1 means a new order, and any other id
 * waits for current to load before editing. The editor keeps its form fields in saveable local
 * state seeded from the loaded order, stores line items as a JSON string, and hands the collected
 * values to vm.create or vm.update on save. Status changes and deletion go straight to the view
 * model from PurchaseStatusActions.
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
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.data.PurchaseOrder
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.theme.DangerContainer
import com.jalriro.businessmanager.ui.theme.DangerOnContainer
import com.jalriro.businessmanager.ui.theme.SuccessContainer

/** Purchase orders — list + full-screen editor with supplier and line items. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PurchaseOrdersScreen(vm: PurchaseOrdersViewModel, onClose: () -> Unit) {
    // current holds the order loaded for the open id, and the editor receives it as the order
    // being edited.
    val current by vm.current.collectAsState()
    val openId by vm.openId.collectAsState()
    // A non-null openId means an order is open, so the editor or a loading spinner takes the whole
    // screen in place of the list.
    if (openId != null) {
        // -1 marks a new order, which needs nothing loaded. For any other id the editor waits
        // until current is non-null, so a freshly opened order first shows a spinner.
        if (openId == -1L || current != null) {
            // Closing goes through vm.close() rather than onClose, so the editor's back arrow
            // returns to the list instead of leaving the screen.
            PurchaseOrderEditor(vm, current) { vm.close() }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
        // The early return keeps the list Scaffold from composing beneath the editor.
        return
    }
    val orders by vm.orders.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Bons de commande") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text("Nouvelle commande") },
                icon = { Icon(Icons.Outlined.Add, null) },
                onClick = { vm.openNew() },
            )
        },
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The empty state is text only, and the floating button stays available to create the
            // first order.
            if (orders.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Aucun bon de commande. Creez-en un pour commander aupres d'un fournisseur.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Order ids serve as stable item keys, so they must be unique within the list;
                    // duplicate keys make LazyColumn throw.
                    items(orders, key = { it.id }) { po ->
                        ElevatedCard(onClick = { vm.open(po.id) }, modifier = Modifier.fillMaxWidth()) {
                            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    // Orders without a supplier still get a readable title line.
                                    Text(po.supplierName ?: "Fournisseur non precise",
                                        fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Text(
                                        buildString {
                                            // Produces a subtitle such as "<date> · <status
                                            // label>", built from the last update time and the
                                            // label mapped from the raw status code.
                                            append(dateFormat.format(po.updatedAt))
                                            append(" · ")
                                            append(PurchaseOrder.statusLabel(po.status))
                                        },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                                PurchaseStatusPill(po.status)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun PurchaseStatusPill(status: String) {
    // Picks background and text colors per raw status code: "annule" is red, "envoye" blue and
    // "recu" green. Every other code, including "brouillon", falls back to gray.
    val (bg, fg) = when (status) {
        "annule" -> DangerContainer to DangerOnContainer
        "envoye" -> Color(0xFFDBEAFE) to Color(0xFF1E40AF)
        "recu" -> SuccessContainer to Color(0xFF166534)
        else -> Color(0xFFE5E7EB) to Color(0xFF374151)
    }
    // The text comes from PurchaseOrder.statusLabel, so the pill shows the label rather than the
    // stored code.
    StatusPill(PurchaseOrder.statusLabel(status), bg, fg)
}

// ---------------------------------------------------------------------------
// Editor
// ---------------------------------------------------------------------------
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PurchaseOrderEditor(vm: PurchaseOrdersViewModel, existing: PurchaseOrder?, onDone: () -> Unit) {
    val products by vm.products.collectAsState()
    val suppliers by vm.suppliers.collectAsState()
    val context = LocalContext.current
    // Uses plain remember, so the overflow menu closes after a configuration change while the
    // saveable form fields below survive it.
    var menu by remember { mutableStateOf(false) }

    // rememberSaveable without keys seeds these fields once from existing, so later emissions of
    // existing do not overwrite what the user has typed.
    var supplierUuid by rememberSaveable { mutableStateOf(existing?.supplierUuid) }
    var note by rememberSaveable { mutableStateOf(existing?.note ?: "") }
    var expectedAt by rememberSaveable { mutableStateOf(existing?.expectedAt) }
    // Line items are kept as a JSON string, which saveable state can store directly. "[]" starts a
    // new order with no lines.
    var itemsJson by rememberSaveable { mutableStateOf(existing?.itemsJson ?: "[]") }
    // Parsed again on every recomposition, so lines and total always reflect the latest itemsJson.
    val lines = DocLine.parse(itemsJson)
    val total = DocLine.total(lines)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (existing == null) "Nouveau bon de commande" else "Bon de commande") },
                navigationIcon = { IconButton(onClick = onDone) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour") } },
                actions = {
                    if (existing != null) {
                        // The Box anchors the dropdown to the overflow button. The menu exists
                        // only for saved orders, because the PDF share is given the existing
                        // order.
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "Plus") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                DropdownMenuItem(
                                    text = { Text("PDF") },
                                    leadingIcon = { Icon(Icons.Outlined.PictureAsPdf, null) },
                                    onClick = { menu = false; sharePurchaseOrderPdf(context, existing) },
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
            // Only the uuid is kept, and a null selection leaves no supplier chosen.
            SupplierPicker(suppliers, supplierUuid) { supplierUuid = it?.uuid }

            // pickDate receives the current expectedAt as its starting value and writes the chosen
            // date back into the field.
            OutlinedButton(
                onClick = { pickDate(context, expectedAt) { expectedAt = it } },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(expectedAt?.let { "Livraison prevue : ${dateFormat.format(it)}" } ?: "Livraison prevue (optionnel)")
            }

            OutlinedTextField(
                value = note,
                onValueChange = { note = it },
                label = { Text("Note") },
                modifier = Modifier.fillMaxWidth(),
            )

            // Every edit from DocLinesEditor is serialized back into itemsJson, which triggers the
            // re-parse above and refreshes the total.
            DocLinesEditor(lines, products) { itemsJson = DocLine.toJson(it) }

            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(formatFcfa(total), color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }

            // Save resolves the supplier by uuid at click time. If none is selected or the uuid is
            // not in the current list, null is passed. A note that is blank after trimming is
            // saved as null. onDone is handed to the view model, so leaving the editor is left to
            // it. The button stays disabled until at least one line exists.
            Button(
                onClick = {
                    val supplier = suppliers.firstOrNull { it.uuid == supplierUuid }
                    if (existing == null) vm.create(supplier, note.trim().ifBlank { null }, expectedAt, lines, onDone)
                    else vm.update(existing, supplier, note.trim().ifBlank { null }, expectedAt, lines, onDone)
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = lines.isNotEmpty(),
            ) { Text(if (existing == null) "Enregistrer" else "Mettre a jour") }

            // Status and delete controls appear only for saved orders.
            if (existing != null) {
                PurchaseStatusActions(existing, vm, onDone)
            }
        }
    }
}

@Composable
private fun PurchaseStatusActions(po: PurchaseOrder, vm: PurchaseOrdersViewModel, onDone: () -> Unit) {
    // The buttons form a small state machine: "brouillon" can move to "envoye", "envoye" can move
    // to "recu", and anything not yet "recu" or "annule" can be cancelled. For example, a draft
    // shows Envoyee and Annulee, while a "recu" order shows no status buttons, only delete.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Statut : ${PurchaseOrder.statusLabel(po.status)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Status buttons call vm.setStatus and leave the editor open, unlike delete below.
            if (po.status == "brouillon") {
                OutlinedButton(onClick = { vm.setStatus(po, "envoye") }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.AutoMirrored.Outlined.Send, null); Spacer(Modifier.width(4.dp)); Text("Envoyee")
                }
            }
            if (po.status == "envoye") {
                OutlinedButton(onClick = { vm.setStatus(po, "recu") }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Outlined.CheckCircle, null); Spacer(Modifier.width(4.dp)); Text("Recue")
                }
            }
            // Cancelling is hidden only for the two final codes, so a status code outside the
            // known ones still offers it.
            if (po.status != "annule" && po.status != "recu") {
                OutlinedButton(onClick = { vm.setStatus(po, "annule") }, modifier = Modifier.weight(1f)) {
                    Icon(Icons.Outlined.Cancel, null); Spacer(Modifier.width(4.dp)); Text("Annulee")
                }
            }
        }
        // onDone runs right after vm.delete is called, without waiting for any result, so the
        // editor closes immediately.
        OutlinedButton(
            onClick = { vm.delete(po.id); onDone() },
            modifier = Modifier.fillMaxWidth(),
        ) { Icon(Icons.Outlined.Delete, null); Spacer(Modifier.width(4.dp)); Text("Supprimer le bon") }
    }
}
