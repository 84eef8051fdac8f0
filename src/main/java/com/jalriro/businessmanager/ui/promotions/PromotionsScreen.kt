/*
 * Shows the list of promotions from the view model and lets the user create, edit, switch on or
 * off and delete them. PromotionsScreen collects the promotion and product flows and builds an
 * id-to-name map that the cards use for their one-line summaries. Tapping a card or the add button
 * puts a Promotion into the `editor` state, and that opens PromoEditor. Saving hands the edited
 * copy to `vm.save` and clears `editor`. Inside the editor, the product fields are filled through
 * nested ProductPicker dialogs, and the numeric fields are kept as digit-only text until save.
 */
package com.jalriro.businessmanager.ui.promotions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.Promotion
import com.jalriro.businessmanager.ui.formatFcfa

/**
 * These type codes are what `Promotion.type` holds. The labels, the summaries and the editor's
 * fields all switch on them, and any other code falls through to a default branch.
 */
private const val BUNDLE = "bundle"
private const val BXGY = "buy_x_get_y"
private const val DIRECT = "direct_price"
private const val QTY = "qty_discount"

/**
 * Maps a type code to its French label. An unknown code is shown verbatim, so "foo" displays as
 * "foo".
 */
private fun typeLabel(t: String) = when (t) {
    QTY -> "Remise quantité"
    BXGY -> "X achetés, Y offerts"
    DIRECT -> "Prix direct"
    BUNDLE -> "Lot (bundle)"
    else -> t
}

/**
 * Screen root. Its state comes from the view model's flows, and every change goes back through
 * `vm.toggleActive`, `vm.delete` or `vm.save`.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromotionsScreen(vm: PromotionsViewModel, onClose: () -> Unit) {
    val promotions by vm.promotions.collectAsState()
    val products by vm.products.collectAsState()
    // This map is rebuilt on each recomposition from the current product list. If two products
    // share an id, `associate` keeps the last one.
    val productName = products.associate { it.id to it.name }
    // Null means no editor is open. A non-null value is the promotion being edited, or a blank one
    // being created. Because it is held with `remember` rather than `rememberSaveable`, an open
    // editor is dropped if the activity is recreated.
    var editor by remember { mutableStateOf<Promotion?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Promotions") },
                navigationIcon = { BackNavigationIcon(onClose) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                    navigationIconContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { editor = Promotion(name = "", type = QTY) }) {
                // The add button opens the editor on a fresh Promotion with an empty name and the
                // quantity-discount type.
                Icon(Icons.Rounded.Add, contentDescription = "Nouvelle promotion")
            }
        },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            // With no promotions, a centred hint replaces the list.
            if (promotions.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("Aucune promotion. Appuyez sur + pour en créer une.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Each card gets callbacks bound to its own promotion, so toggling or deleting
                    // acts on exactly that row.
                    items(promotions) { p ->
                        PromoCard(
                            promo = p,
                            productName = productName,
                            onEdit = { editor = p },
                            onToggle = { vm.toggleActive(p) },
                            onDelete = { vm.delete(p) },
                        )
                    }
                }
            }
        }
    }

    // The editor is composed after the Scaffold so that its dialog overlays the screen. Setting
    // `editor` back to null removes PromoEditor from composition, so the next opening starts again
    // from the new `initial` values.
    editor?.let { initial ->
        PromoEditor(
            initial = initial,
            products = products,
            onDismiss = { editor = null },
            onSave = { vm.save(it); editor = null },
        )
    }
}

@Composable
private fun BackNavigationIcon(onClick: () -> Unit) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    IconButton(onClick = onClick) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour") }
}

/**
 * A tap anywhere on the card opens the editor. The switch and the delete button have their own
 * handlers and do not open it.
 */
@Composable
private fun PromoCard(
    promo: Promotion,
    productName: Map<Long, String>,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEdit),
    ) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A blank or whitespace-only name is shown as a placeholder.
                Text(promo.name.ifBlank { "(sans nom)" }, fontWeight = FontWeight.Bold)
                Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.secondaryContainer) {
                    Text(
                        typeLabel(promo.type),
                        Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
                Text(promoDetail(promo, productName), style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The new checked value is ignored and `onToggle` asks the view model to flip the
            // state. The switch only moves once an updated `promo.active` arrives from the flow.
            Switch(checked = promo.active, onCheckedChange = { onToggle() })
            IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, contentDescription = "Supprimer") }
        }
    }
}

/**
 * Builds the card's one-line summary from the type code and the product-name map. An unknown type
 * gives an empty string.
 */
private fun promoDetail(p: Promotion, names: Map<Long, String>): String {
    // A missing id, or an id no longer in the product list, both show "produit ?".
    val prod = p.productId?.let { names[it] } ?: "produit ?"
    val free = p.freeProductId?.let { names[it] } ?: "produit ?"
    return when (p.type) {
        QTY -> buildString {
            // A missing required quantity reads as 1. For example, quantity null and 10% with no
            // price gives "Riz : 1 achetés → -10%".
            append("$prod : ${p.requiredQuantity ?: 1} achetés")
            // A promotional price takes precedence over the percentage discount
            p.promotionalPrice?.let { append(" pour ${formatFcfa(it)}") }
                ?: p.discountPercent?.let { append(" → -$it%") }
        }
        // A missing price is formatted as 0.
        DIRECT -> "$prod à ${formatFcfa(p.promotionalPrice ?: 0L)}"
        // Missing quantities default to 1. For example, quantities 2 and 1 on the same product
        // give "2 Riz achetés → 1 Riz offert(s)".
        BXGY -> "${p.requiredQuantity ?: 1} $prod achetés → ${p.freeQuantity ?: 1} $free offert(s)"
        // For a bundle, the summary shows only the price, since the editor has no fields for its
        // contents.
        BUNDLE -> "Lot à ${formatFcfa(p.promotionalPrice ?: 0L)} (géré sur le web)"
        else -> ""
    }
}

/**
 * Dialog that edits a copy of `initial`. Every field lives in local saveable state and is
 * converted back into a Promotion only when the user presses save.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PromoEditor(
    initial: Promotion,
    products: List<Product>,
    onDismiss: () -> Unit,
    onSave: (Promotion) -> Unit,
) {
    var name by rememberSaveable { mutableStateOf(initial.name) }
    // The editor offers no bundle chip: a bundle keeps its type, with no chip selected and no
    // type fields shown.
    var type by rememberSaveable { mutableStateOf(initial.type) }
    var productId by rememberSaveable { mutableStateOf(initial.productId) }
    var freeProductId by rememberSaveable { mutableStateOf(initial.freeProductId) }
    // Numbers are held as text so a field can be empty. A null value starts as "".
    var requiredQty by rememberSaveable { mutableStateOf(initial.requiredQuantity?.toString() ?: "") }
    var freeQty by rememberSaveable { mutableStateOf(initial.freeQuantity?.toString() ?: "") }
    var promoPrice by rememberSaveable { mutableStateOf(initial.promotionalPrice?.toString() ?: "") }
    var discountPct by rememberSaveable { mutableStateOf(initial.discountPercent?.toString() ?: "") }
    var active by rememberSaveable { mutableStateOf(initial.active) }
    // These flags open the nested pickers for the main product and the free product.
    var pickMain by rememberSaveable { mutableStateOf(false) }
    var pickFree by rememberSaveable { mutableStateOf(false) }
    val nameOf = products.associate { it.id to it.name }

    // The save button is enabled only once the name is non-blank and a product is chosen. On save,
    // the name is trimmed and each text field is parsed, so an empty or out-of-range value becomes
    // null (for example "99999999999" fails `toIntOrNull`). The free product and free quantity are
    // kept only for buy-X-get-Y. `copy` keeps the id and any other fields from `initial`.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (initial.id == 0L) "Nouvelle promotion" else "Modifier la promotion") },
        text = {
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedTextField(
                    value = name, onValueChange = { name = it },
                    label = { Text("Nom de la promotion *") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Changing the chip clears no values. A discount entered under quantity discount
                // is still saved after switching to direct price.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(QTY to "Remise quantité", BXGY to "X achetés, Y offerts", DIRECT to "Prix direct")
                        .forEach { (code, label) ->
                            FilterChip(selected = type == code, onClick = { type = code }, label = { Text(label) })
                        }
                }
                // Produit principal
                OutlinedButton(onClick = { pickMain = true }, modifier = Modifier.fillMaxWidth()) {
                    // A chosen id that is missing from the product list shows "?".
                    Text(productId?.let { "Produit : ${nameOf[it] ?: "?"}" } ?: "Choisir le produit *")
                }

                // Some text states are shared between types: `requiredQty` between buy-X-get-Y and
                // quantity discount, and `promoPrice` between direct price and quantity discount.
                // A value typed under one type therefore carries over to the other.
                when (type) {
                    BXGY -> {
                        NumField(requiredQty, { requiredQty = it }, "Quantité achetée (X)")
                        OutlinedButton(onClick = { pickFree = true }, modifier = Modifier.fillMaxWidth()) {
                            Text(freeProductId?.let { "Produit offert : ${nameOf[it] ?: "?"}" } ?: "Produit offert *")
                        }
                        NumField(freeQty, { freeQty = it }, "Quantité offerte (Y)")
                    }
                    DIRECT -> NumField(promoPrice, { promoPrice = it }, "Prix direct (FCFA)")
                    QTY -> {
                        NumField(requiredQty, { requiredQty = it }, "Quantité requise")
                        NumField(promoPrice, { promoPrice = it }, "Prix promo pour cette quantité (FCFA)")
                        NumField(discountPct, { discountPct = it }, "OU remise (%)")
                    }
                }

                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Active")
                    Switch(checked = active, onCheckedChange = { active = it })
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(initial.copy(
                        name = name.trim(),
                        type = type,
                        productId = productId,
                        requiredQuantity = requiredQty.toIntOrNull(),
                        promotionalPrice = promoPrice.toLongOrNull(),
                        discountPercent = discountPct.toIntOrNull(),
                        freeProductId = if (type == BXGY) freeProductId else null,
                        freeQuantity = if (type == BXGY) freeQty.toIntOrNull() else null,
                        active = active,
                    ))
                },
                enabled = name.isNotBlank() && productId != null,
            ) { Text("Enregistrer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )

    // Each picker writes the tapped id and closes itself. Dismissing it closes it and leaves the
    // earlier choice unchanged.
    if (pickMain) ProductPicker(products, { productId = it; pickMain = false }, { pickMain = false })
    if (pickFree) ProductPicker(products, { freeProductId = it; pickFree = false }, { pickFree = false })
}

@Composable
private fun NumField(value: String, onChange: (String) -> Unit, label: String) {
    // Every non-digit is stripped, so signs and decimals cannot be entered. For example, "1 2a"
    // becomes "12", and "007" later parses to 7.
    OutlinedTextField(
        value = value, onValueChange = { onChange(it.filter(Char::isDigit)) },
        label = { Text(label) }, singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun ProductPicker(products: List<Product>, onPick: (Long) -> Unit, onDismiss: () -> Unit) {
    // Rows report the product id through `onPick`, and the caller closes the dialog. The list is
    // capped at 360 dp and scrolls beyond that. With no products, only the close button is shown.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Choisir un produit") },
        text = {
            LazyColumn(Modifier.heightIn(max = 360.dp)) {
                items(products) { p ->
                    Text(
                        p.name,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(p.id) }.padding(12.dp),
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Fermer") } },
    )
}
