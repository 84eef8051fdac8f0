/*
 * Maps a tapped MoreItem to one navigation callback by comparing its display label. The class
 * implements () -> Unit, so an instance can be passed directly wherever a click handler is
 * expected. Two labels come in as parameters and the rest are fixed French strings. Any label that
 * matches nothing shows a short Toast instead of navigating.
 */
package com.jalriro.businessmanager.ui.more

import android.content.Context
import android.widget.Toast

/**
 * The context is used only to show the fallback Toast. Every other constructor parameter is either
 * a label to match or the callback for it.
 */
internal class MoreItemClickAction(
    private val item: MoreItem,
    private val openOrdersLabel: String,
    private val onOpenOpenOrders: () -> Unit,
    private val serversLabel: String,
    private val onOpenServers: () -> Unit,
    private val onOpenKitchen: () -> Unit,
    private val onOpenZones: () -> Unit,
    private val onOpenHappyHours: () -> Unit,
    private val onOpenShopping: () -> Unit,
    private val onOpenClients: () -> Unit,
    private val onOpenRevenue: () -> Unit,
    private val onOpenSuppliers: () -> Unit,
    private val onOpenPurchaseOrders: () -> Unit,
    private val onOpenDeliveryNotes: () -> Unit,
    private val onOpenPromotions: () -> Unit,
    private val onOpenInvoices: () -> Unit,
    private val onOpenSync: () -> Unit,
    private val onOpenImportExport: () -> Unit,
    private val onOpenOffers: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val context: Context,
) : () -> Unit {
    /**
     * Any label matched by no branch, for example "Stock", reaches the else branch and shows
     * "Stock — bientôt disponible" as a short Toast.
     */
    override fun invoke() {
        // Branches are tested top to bottom with equals, and the first match wins. If
        // openOrdersLabel happened to equal a fixed string such as "Cuisine", onOpenOpenOrders
        // would run instead of onOpenKitchen. Matching is exact, including accents and case.
        when (item.label) {
            openOrdersLabel -> onOpenOpenOrders()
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
            else -> Toast.makeText(context, "${item.label} — bientôt disponible", Toast.LENGTH_SHORT).show()
        }
    }
}
