/*
 * Lists open tickets and edits one at a time, driven by OpenOrdersViewModel. While its editingId
 * holds an id, the editor replaces the list, and closeEditor brings the list back. The business
 * type read from SettingsStore picks the wording and the extra fields: "service" adds a due date,
 * deposit and job status, and "restaurant" adds a table and zone. Cart, total and the selected
 * client live in the view model, while the assignment fields are local editor state handed to save
 * or pay. Print requests emitted by the view model become receipt bitmaps sent to printing while
 * this screen is composed.
 */
package com.jalriro.businessmanager.ui.openorders

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.OpenOrderWithLines
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.ui.JobStatuses
import com.jalriro.businessmanager.ui.SearchField
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.print.ReceiptRenderer
import com.jalriro.businessmanager.ui.procurement.pickDate
import com.jalriro.businessmanager.ui.print.printReceiptBitmap
import com.jalriro.businessmanager.ui.sale.Receipt
import com.jalriro.businessmanager.ui.shopping.ddMMyyyy

/** Commandes en cours (restaurant) ou dossiers (service) : liste des tickets ouverts et éditeur. */
@Composable
fun OpenOrdersScreen(viewModel: OpenOrdersViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered so the store is built once per composition of the screen rather than on every
    // recomposition.
    val settings = remember { SettingsStore(context) }
    // Any business type other than these two leaves both flags false, so the editor shows neither
    // the restaurant nor the service fields.
    val isService = settings.businessType == "service"
    val isRestaurant = settings.businessType == "restaurant"
    val editingId by viewModel.editingId.collectAsState()

    // Each ticket asked for printing goes to the system print spooler as a receipt bitmap.
    LaunchedEffect(Unit) {
        // The effect is started before the early return below, at the same call site in both
        // modes, so collection keeps running while the editor is open. The logo file is decoded
        // again for each request, and a null logoPath prints without a logo.
        viewModel.printRequests.collect { o ->
            val logo = settings.logoPath?.let { BitmapFactory.decodeFile(it) }
            // The receipt carries the shop's display name, phone and address from settings, read
            // at the moment of printing.
            printReceiptBitmap(
                context,
                ReceiptRenderer.buildBitmap(o.toReceipt(), settings.displayName(), settings.phone, settings.address, logo),
            )
        }
    }

    // Copied into a plain local so the null check smart-casts; the delegated property itself
    // cannot be smart-cast.
    val id = editingId
    if (id != null) {
        // Registered only while the editor is shown, so system back closes the editor instead of
        // leaving the screen.
        BackHandler { viewModel.closeEditor() }
        // 0 stands for a ticket not yet saved, as the title and delete checks in the editor show.
        OrderEditor(viewModel, id, isService, isRestaurant)
        // Returning here means the list scaffold below is not composed at all while editing.
        return
    }

    val orders by viewModel.openOrders.collectAsState()
    Scaffold(
        topBar = { TopBar(if (isService) "Dossiers" else "Commandes en cours", onBack) },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = { Text(if (isService) "Nouveau dossier" else "Nouvelle commande") },
                icon = { Icon(Icons.Filled.Add, null) },
                onClick = { viewModel.newOrder() },
            )
        },
    ) { padding ->
        if (orders.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding).padding(24.dp), contentAlignment = Alignment.Center) {
                Text(
                    if (isService) "Aucun dossier en cours." else "Aucune commande en cours.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keyed by order id so each card keeps its identity as tickets are added or
                // closed; tapping a card hands the whole ticket to edit.
                items(orders, key = { it.order.id }, contentType = OrderListContentType) { o ->
                    ElevatedCard(onClick = { viewModel.edit(o) }, modifier = Modifier.fillMaxWidth()) {
                        OrderCardContent(o, viewModel, isService, isRestaurant)
                    }
                }
            }
        }
    }
}

/**
 * Shared top bar for the list and the editor; the back arrow does whatever onBack is given, which
 * the editor turns into closeEditor.
 */
@Composable
private fun TopBar(title: String, onBack: () -> Unit) {
    CenterAlignedTopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
            containerColor = MaterialTheme.colorScheme.surface,
            titleContentColor = MaterialTheme.colorScheme.onSurface,
        ),
    )
}

/** Éditeur du ticket [id] (0 = nouveau) : client, affectation, articles, puis enregistrer / encaisser / supprimer. */
@Composable
private fun OrderEditor(vm: OpenOrdersViewModel, id: Long, isService: Boolean, isRestaurant: Boolean) {
    val context = LocalContext.current
    // The ticket loaded for the current id; null for a new ticket, which leaves every field below
    // at its empty default.
    val existing by vm.editingOrder.collectAsState()
    val products by vm.products.collectAsState()
    val clients by vm.clients.collectAsState()
    val servers by vm.servers.collectAsState()
    val zones by vm.zones.collectAsState()
    val cart by vm.cart.collectAsState()
    val total by vm.total.collectAsState()
    // The client lives in the view model rather than here, which is why picking one calls
    // selectClient and the payment dialog reads it back from this flow.
    val client by vm.selectedClient.collectAsState()

    // Seeded from the ticket being edited, once per ticket.
    val o = existing?.order
    // Keying on id means opening another ticket throws these values away and seeds them again from
    // that ticket.
    var serverUuid by rememberSaveable(id) { mutableStateOf(o?.serverUuid) }
    var serverName by rememberSaveable(id) { mutableStateOf(o?.serverName) }
    var table by rememberSaveable(id) { mutableStateOf(o?.tableLabel ?: "") }
    var zoneUuid by rememberSaveable(id) { mutableStateOf(o?.zoneUuid) }
    var zoneName by rememberSaveable(id) { mutableStateOf(o?.zoneName) }
    var dueDate by rememberSaveable(id) { mutableStateOf(o?.dueDate) }
    // A stored deposit of 0 or null shows as an empty field; 5000 shows as "5000".
    var deposit by rememberSaveable(id) { mutableStateOf(o?.depositFcfa?.takeIf { it > 0 }?.toString() ?: "") }
    var jobStatus by rememberSaveable(id) {
        // A new service ticket starts at the first status in JobStatuses.order; other business
        // types keep null unless the ticket already has a status.
        mutableStateOf(o?.jobStatus ?: if (isService) JobStatuses.order.first() else null)
    }
    // Not keyed by id, so the search text and the payment flag reset only when the editor leaves
    // composition.
    var query by rememberSaveable { mutableStateOf("") }
    var paying by rememberSaveable { mutableStateOf(false) }

    // For example, a saved service ticket with no reference falls back to "Dossier", and id 0
    // always reads as a new ticket.
    val title = when {
        isService -> if (id == 0L) "Nouveau dossier" else o?.reference ?: "Dossier"
        else -> if (id == 0L) "Nouvelle commande" else o?.reference ?: "Commande"
    }
    Scaffold(topBar = { TopBar(title) { vm.closeEditor() } }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Choosing "Aucun" passes null to selectClient, which clears the client.
            Choice("Client", client?.name, clients, { it.name }) { vm.selectClient(it) }
            // Uuid and name are set together from the picked entry, and a null pick clears both.
            Choice(if (isService) "Intervenant" else "Serveur", serverName, servers, { it.name }) {
                serverUuid = it?.uuid; serverName = it?.name
            }
            if (isRestaurant) {
                OutlinedTextField(
                    value = table, onValueChange = { table = it }, label = { Text("Table") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                // Zone follows the same rule as the server: uuid and name are set together, and
                // null clears both.
                Choice("Zone", zoneName, zones, { it.name }) { zoneUuid = it?.uuid; zoneName = it?.name }
            }
            if (isService) {
                // The current due date is passed to pickDate, and the chosen millis replace it.
                OutlinedButton(
                    onClick = { pickDate(context, dueDate) { dueDate = it } },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(dueDate?.let { "Pour le ${ddMMyyyy(it)}" } ?: "Date de remise (optionnel)") }
                // Non-digits are stripped as typed, so "1 500" becomes "1500" and a pasted "-20"
                // becomes "20".
                OutlinedTextField(
                    value = deposit, onValueChange = { deposit = it.filter(Char::isDigit) },
                    label = { Text("Acompte (FCFA)") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per status in JobStatuses.order. Tapping a chip replaces jobStatus,
                    // so exactly one chip shows selected once a status is set.
                    JobStatuses.order.forEach { s ->
                        FilterChip(selected = jobStatus == s, onClick = { jobStatus = s }, label = { Text(JobStatuses.label(s)) })
                    }
                }
            }

            HorizontalDivider()
            // Each row's buttons act by product id, so the view model identifies cart lines by
            // product rather than by position.
            cart.forEach { line ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(line.product.name, fontWeight = FontWeight.Medium)
                        Text(formatFcfa(line.lineTotal), style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { vm.decrement(line.product.id) }) { Icon(Icons.Filled.Remove, "Moins") }
                    Text("${line.quantity}", fontWeight = FontWeight.Bold)
                    IconButton(onClick = { vm.increment(line.product.id) }) { Icon(Icons.Filled.Add, "Plus") }
                    IconButton(onClick = { vm.removeLine(line.product.id) }) { Icon(Icons.Filled.Delete, "Retirer") }
                }
            }
            // The total comes from the view model rather than being summed here, so it stays in
            // step with whatever the cart operations compute.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("Total", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                Text(formatFcfa(total), color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }

            // An empty field gives 0. A digit string too long for a Long also gives 0, because
            // toLongOrNull returns null on overflow.
            val depositFcfa = deposit.toLongOrNull() ?: 0L
            // For example, "  T4 " is stored as "T4", and a blank table becomes null.
            val tableLabel = table.trim().ifBlank { null }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Save passes only the local fields; the cart and client are already held in the
                // view model.
                OutlinedButton(
                    onClick = { vm.save(dueDate, depositFcfa, jobStatus, serverUuid, serverName, tableLabel, zoneUuid, zoneName) },
                    modifier = Modifier.weight(1f),
                ) { Text("Enregistrer") }
                // This only opens the payment dialog; nothing is charged until it is confirmed.
                Button(onClick = { paying = true }, modifier = Modifier.weight(1f)) { Text("Encaisser") }
            }
            // Offered only for tickets that already exist. delete runs before closeEditor so the
            // call still has the ticket's id.
            if (id != 0L) {
                TextButton(onClick = { vm.delete(id); vm.closeEditor() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Supprimer", color = MaterialTheme.colorScheme.error)
                }
            }

            HorizontalDivider()
            SearchField(query, { query = it }, "Ajouter un article")
            // The query is trimmed before matching, and an empty query matches every product, so
            // the full catalogue shows until the user types. Tapping a row adds that product
            // through the view model.
            products.filter { it.name.contains(query.trim(), ignoreCase = true) }.forEach { p ->
                Row(
                    Modifier.fillMaxWidth().clickable { vm.add(p) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(p.name, Modifier.weight(1f))
                    Text(formatFcfa(p.priceFcfa), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }

    // The dialog sits outside the editor's Column, which is why the confirm action below parses
    // deposit and table again instead of using depositFcfa and tableLabel.
    if (paying) {
        // Seeded with the total when the dialog opens; reopening the dialog seeds it again with
        // the total at that moment.
        var amount by rememberSaveable { mutableStateOf(total.toString()) }
        // An empty amount counts as 0, which with a client selected puts the whole total on their
        // balance.
        val paid = amount.toLongOrNull() ?: 0L
        // Confirming passes the paid amount and the same ticket fields as save to pay, then closes
        // the dialog.
        AlertDialog(
            onDismissRequest = { paying = false },
            title = { Text("Encaisser ${formatFcfa(total)}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = amount, onValueChange = { amount = it.filter(Char::isDigit) },
                        label = { Text("Montant payé (FCFA)") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // What is not paid now goes on the client's balance.
                    val rest = total - paid
                    // With a total of 10000 and 6000 paid, rest is 4000 and the line names the
                    // selected client; with no client selected, nothing is shown.
                    if (rest > 0 && client != null) Text("Reste sur le compte de ${client!!.name} : ${formatFcfa(rest)}")
                    // With 12000 paid on 10000, the change shown is 2000. When paid equals total,
                    // neither line appears.
                    if (paid > total) Text("Monnaie à rendre : ${formatFcfa(paid - total)}")
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    vm.pay(paid, dueDate, deposit.toLongOrNull() ?: 0L, jobStatus, serverUuid, serverName,
                        table.trim().ifBlank { null }, zoneUuid, zoneName)
                    paying = false
                }) { Text("Valider") }
            },
            dismissButton = { TextButton(onClick = { paying = false }) { Text("Annuler") } },
        )
    }
}

/** Bouton qui ouvre la liste de [options] ; « Aucun » vide le choix. */
@Composable
private fun <T> Choice(label: String, value: String?, options: List<T>, name: (T) -> String, onPick: (T?) -> Unit) {
    // Plain remember, so the menu's open state is not kept across configuration changes.
    var open by remember { mutableStateOf(false) }
    Box {
        // A null value shows as "—" next to the label.
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text("$label : ${value ?: "—"}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // "Aucun" always comes first and passes null, which callers use to clear their choice.
            DropdownMenuItem(text = { Text("Aucun") }, onClick = { onPick(null); open = false })
            options.forEach { opt ->
                DropdownMenuItem(text = { Text(name(opt)) }, onClick = { onPick(opt); open = false })
            }
        }
    }
}

/** Le ticket sous forme de reçu, pour l'impression. */
private fun OpenOrderWithLines.toReceipt() = Receipt(
    lines = lines.map { CartLine(Product(id = it.productId ?: 0, name = it.productName, priceFcfa = it.unitPriceFcfa), it.quantity) },
    subtotal = order.totalFcfa,
    discount = 0L,
    total = order.totalFcfa,
    paid = order.amountPaidFcfa,
    change = 0L,
    time = order.createdAt,
    clientName = order.clientName,
    credit = 0L,
    promo = 0L,
    payments = emptyList(),
)
