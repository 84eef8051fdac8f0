/*
 * Builds a two-column grid of navigation tiles for the app's secondary sections. MoreScreen first
 * assembles the list of MoreItem entries, adding the first five only when their flags are set. It
 * then renders each entry as a clickable card showing an icon and a label. A click is routed to a
 * callback by comparing the tile's label with the two caller-supplied labels and the fixed French
 * titles, so each title in the list must match its branch text exactly. Navigation is left to the
 * caller; several always-visible tiles, such as the shopping lists, have empty default callbacks
 * and do nothing unless wired.
 */
package com.jalriro.businessmanager.ui.more

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Only the open-orders tile is on by default among the flagged entries. Callbacks without defaults
 * must be supplied, while defaulted ones fall back to a no-op.
 */
@Composable
fun MoreScreen(
    showOpenOrders: Boolean = true,
    openOrdersLabel: String = "Commandes en cours",
    showServers: Boolean = false,
    serversLabel: String = "Serveurs",
    showKitchen: Boolean = false,
    showZones: Boolean = false,
    showHappyHours: Boolean = false,
    onOpenRevenue: () -> Unit,
    onOpenOpenOrders: () -> Unit,
    onOpenServers: () -> Unit = {},
    onOpenKitchen: () -> Unit = {},
    onOpenZones: () -> Unit = {},
    onOpenHappyHours: () -> Unit = {},
    onOpenShopping: () -> Unit = {},
    onOpenPurchaseOrders: () -> Unit = {},
    onOpenDeliveryNotes: () -> Unit = {},
    onOpenOffers: () -> Unit,
    onOpenClients: () -> Unit,
    onOpenSuppliers: () -> Unit,
    onOpenPromotions: () -> Unit,
    onOpenInvoices: () -> Unit,
    onOpenSync: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenImportExport: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // The context is read here, during composition, because the onClick lambda is not composable
    // and cannot read LocalContext itself. It is used only to show the Toast in the fallback
    // branch.
    val context = LocalContext.current
    // Optional entries are dropped when their flag is off.
    val items = listOfNotNull(
        if (showOpenOrders) MoreItem(openOrdersLabel, Icons.Filled.PendingActions, true) else null,
        if (showServers) MoreItem(serversLabel, Icons.Filled.Group, true) else null,
        if (showKitchen) MoreItem("Cuisine", Icons.Filled.Restaurant, true) else null,
        if (showZones) MoreItem("Zones", Icons.Filled.GridView, true) else null,
        if (showHappyHours) MoreItem("Soirées spéciales", Icons.Filled.Celebration, true) else null,
        MoreItem("Listes de courses", Icons.Filled.ShoppingCart, true),
        MoreItem("Clients", Icons.Filled.Group, true),
        MoreItem("Chiffre d'affaires", Icons.Filled.BarChart, true),
        MoreItem("Fournisseurs", Icons.Filled.LocalShipping, true),
        MoreItem("Bons de commande", Icons.Filled.Assignment, true),
        MoreItem("Bordereaux de livraison", Icons.Filled.Inventory2, true),
        MoreItem("Promotions", Icons.Filled.LocalOffer, true),
        MoreItem("Facturation", Icons.Filled.ReceiptLong, true),
        MoreItem("Synchronisation", Icons.Filled.Sync, true),
        MoreItem("Importer / Exporter", Icons.Filled.SwapVert, true),
        MoreItem("Abonnement", Icons.Filled.WorkspacePremium, true),
        MoreItem("Réglages", Icons.Filled.Settings, true),
    )
    // Fixed(2) places two tiles per row. With default arguments there are 13 tiles, giving 7 rows
    // with a single tile in the last row. With all five flags on there are 17 tiles, giving 9
    // rows. The 12.dp value is used for the outer padding and for the gaps between tiles.
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // No key is given, so tiles appear in list order, left to right and row by row. The label
        // is also the dispatch key: for example, the "Abonnement" tile calls onOpenOffers.
        items(items) { item ->
            Card(
                onClick = {
                    when (item.label) {
                        // Branches are tried top to bottom, and the two caller labels are checked
                        // before the fixed titles. So if a caller passes a label equal to a fixed
                        // title, for example serversLabel = "Clients", the Clients tile also goes
                        // to onOpenServers.
                        openOrdersLabel -> onOpenOpenOrders()
                        // This branch still matches when showServers is false, but no tile then
                        // carries serversLabel unless another entry shares that text.
                        serversLabel -> onOpenServers()
                        "Cuisine" -> onOpenKitchen()
                        "Zones" -> onOpenZones()
                        "Soirées spéciales" -> onOpenHappyHours()
                        "Listes de courses" -> onOpenShopping()
                        "Clients" -> onOpenClients()
                        "Chiffre d'affaires" -> onOpenRevenue()
                        "Fournisseurs" -> onOpenSuppliers()
                        "Bons de commande" -> onOpenPurchaseOrders()
                        "Bordereaux de livraison" -> onOpenDeliveryNotes()
                        "Promotions" -> onOpenPromotions()
                        "Facturation" -> onOpenInvoices()
                        "Synchronisation" -> onOpenSync()
                        "Importer / Exporter" -> onOpenImportExport()
                        "Abonnement" -> onOpenOffers()
                        "Réglages" -> onOpenSettings()
                        else -> Toast.makeText(
                            context,
                            "${item.label} — indisponible sans serveur PHP",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The column centres the icon and the text inside the card, with 16.dp padding on
                // every side.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The label is reused as the content description, so accessibility services
                    // announce the same text that is shown.
                    Icon(item.icon, contentDescription = item.label)
                    Spacer(Modifier.height(8.dp))
                    // labelLarge comes from the current MaterialTheme, so the tile text follows
                    // the app's theme typography.
                    Text(item.label, style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}
