/*
 * Wraps the Compose state holders of the PosApp screen in plain get and set functions, each taking
 * the holder as a parameter and reading or writing its value. Writing through a MutableState
 * setter updates the snapshot state, so composables that read that holder recompose. Read-only
 * State holders only get a getter, since the State interface has no setter. Only getTab, setTab,
 * setShowSale and onBarcodeScanned are internal; every other function is private to this file.
 * onBarcodeScanned is the one function with logic: it passes a scanned code to SaleViewModel and
 * reports the outcome in a Toast.
 */
package com.jalriro.businessmanager.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.Client
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.SaleWithLines
import com.jalriro.businessmanager.ui.cloud.CloudUiState
import com.jalriro.businessmanager.ui.sale.Receipt
import com.jalriro.businessmanager.ui.sale.SaleViewModel
import com.journeyapps.barcodescanner.ScanIntentResult

// Accessors for the PosApp screen's state delegates: the current tab, the visibility flags,
// the form product id, and the values read from the cloud, sales, products and clients.
// Also handles the barcode scan result.
internal fun getTab(tab: MutableState<Int>): Int { return tab.value }
/**
 * Stores any Int without checking it against the number of tabs, so a caller must pass an index
 * the tab bar can show.
 */
internal fun setTab(tab: MutableState<Int>, value: Int) { tab.value = value }
/**
 * Reads longValue instead of value, so the id is read as a primitive Long without boxing.
 */
private fun getFormProductId(formProductId: MutableLongState): Long { return formProductId.longValue }
/**
 * Writes through longValue for the same reason; the value is stored without a range or existence
 * check.
 */
private fun setFormProductId(formProductId: MutableLongState, value: Long) { formProductId.longValue = value }

/**
 * Each get/set pair from here down to the kitchen flag works the same way: the getter returns the
 * Boolean and the setter overwrites it with no guard against other flags being true at the same
 * time.
 */
private fun getShowSettings(showSettings: MutableState<Boolean>): Boolean { return showSettings.value }
private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) { showSettings.value = value }
private fun getShowRevenue(showRevenue: MutableState<Boolean>): Boolean { return showRevenue.value }
private fun setShowRevenue(showRevenue: MutableState<Boolean>, value: Boolean) { showRevenue.value = value }
private fun getShowClients(showClients: MutableState<Boolean>): Boolean { return showClients.value }
private fun setShowClients(showClients: MutableState<Boolean>, value: Boolean) { showClients.value = value }
private fun getShowSuppliers(showSuppliers: MutableState<Boolean>): Boolean { return showSuppliers.value }
private fun setShowSuppliers(showSuppliers: MutableState<Boolean>, value: Boolean) { showSuppliers.value = value }
private fun getShowImportExport(showImportExport: MutableState<Boolean>): Boolean { return showImportExport.value }
private fun setShowImportExport(showImportExport: MutableState<Boolean>, value: Boolean) { showImportExport.value = value }
private fun getShowPromotions(showPromotions: MutableState<Boolean>): Boolean { return showPromotions.value }
private fun setShowPromotions(showPromotions: MutableState<Boolean>, value: Boolean) { showPromotions.value = value }
private fun getShowInvoices(showInvoices: MutableState<Boolean>): Boolean { return showInvoices.value }
private fun setShowInvoices(showInvoices: MutableState<Boolean>, value: Boolean) { showInvoices.value = value }
private fun getShowSync(showSync: MutableState<Boolean>): Boolean { return showSync.value }
private fun setShowSync(showSync: MutableState<Boolean>, value: Boolean) { showSync.value = value }
private fun getShowOpenOrders(showOpenOrders: MutableState<Boolean>): Boolean { return showOpenOrders.value }
private fun setShowOpenOrders(showOpenOrders: MutableState<Boolean>, value: Boolean) { showOpenOrders.value = value }
private fun getShowOffers(showOffers: MutableState<Boolean>): Boolean { return showOffers.value }
private fun setShowOffers(showOffers: MutableState<Boolean>, value: Boolean) { showOffers.value = value }
private fun getShowSale(showSale: MutableState<Boolean>): Boolean { return showSale.value }
/**
 * The only visibility setter that is internal, so code outside this file can open or close the
 * sale view; its getter stays private.
 */
internal fun setShowSale(showSale: MutableState<Boolean>, value: Boolean) { showSale.value = value }
private fun getShowServers(showServers: MutableState<Boolean>): Boolean { return showServers.value }
private fun setShowServers(showServers: MutableState<Boolean>, value: Boolean) { showServers.value = value }
private fun getShowZones(showZones: MutableState<Boolean>): Boolean { return showZones.value }
private fun setShowZones(showZones: MutableState<Boolean>, value: Boolean) { showZones.value = value }
private fun getShowHappyHours(showHappyHours: MutableState<Boolean>): Boolean { return showHappyHours.value }
private fun setShowHappyHours(showHappyHours: MutableState<Boolean>, value: Boolean) { showHappyHours.value = value }
private fun getShowShopping(showShopping: MutableState<Boolean>): Boolean { return showShopping.value }
private fun setShowShopping(showShopping: MutableState<Boolean>, value: Boolean) { showShopping.value = value }
private fun getShowPurchaseOrders(showPurchaseOrders: MutableState<Boolean>): Boolean { return showPurchaseOrders.value }
private fun setShowPurchaseOrders(showPurchaseOrders: MutableState<Boolean>, value: Boolean) { showPurchaseOrders.value = value }
private fun getShowDeliveryNotes(showDeliveryNotes: MutableState<Boolean>): Boolean { return showDeliveryNotes.value }
private fun setShowDeliveryNotes(showDeliveryNotes: MutableState<Boolean>, value: Boolean) { showDeliveryNotes.value = value }
private fun getShowKitchen(showKitchen: MutableState<Boolean>): Boolean { return showKitchen.value }
private fun setShowKitchen(showKitchen: MutableState<Boolean>, value: Boolean) { showKitchen.value = value }

/**
 * Returns the current CloudUiState snapshot; the holder is read-only here, so cloud state cannot
 * be changed through these functions.
 */
private fun getCloudState(cloudState: State<CloudUiState>): CloudUiState { return cloudState.value }

/**
 * Can return null, so callers must handle the case where there is no receipt.
 */
private fun getReceipt(receipt: State<Receipt?>): Receipt? { return receipt.value }

/**
 * Returns whatever list the holder currently holds, which may be empty.
 */
private fun getSales(sales: State<List<SaleWithLines>>): List<SaleWithLines> { return sales.value }

private fun getSessionOpen(sessionOpen: State<Boolean>): Boolean { return sessionOpen.value }

private fun getSaleProducts(saleProducts: State<List<Product>>): List<Product> { return saleProducts.value }

private fun getCart(cart: State<List<CartLine>>): List<CartLine> { return cart.value }

/**
 * Returns the stored Long as is, with no rounding or currency conversion.
 */
private fun getTotal(total: State<Long>): Long { return total.value }

private fun getSaleClients(saleClients: State<List<Client>>): List<Client> { return saleClients.value }

private fun getSelectedClient(selectedClient: State<Client?>): Client? { return selectedClient.value }

/**
 * Returned unchanged, like the total; combining the two is left to the caller.
 */
private fun getPromoDiscount(promoDiscount: State<Long>): Long { return promoDiscount.value }

/**
 * Runs once per scan result and never throws on a missing code, because it exits first when there
 * is no text.
 */
internal fun onBarcodeScanned(saleVm: SaleViewModel, scanCtx: Context, res: ScanIntentResult) {
    // With no barcode text, the function returns before the view model is called and shows no
    // Toast.
    val code = res.contents ?: return
    // Each time the callback runs, it shows one short Toast: a null name gives the
    // unrecognised-barcode message, and a name such as "Café" gives "Ajouté : Café". The Toast
    // uses scanCtx, so that context must still be usable when the callback fires.
    saleVm.addByBarcode(code) { name ->
        Toast.makeText(scanCtx, name?.let { "Ajouté : $it" } ?: "Code-barres non reconnu", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Unlike getSaleProducts, this reads a separate holder, so the two lists can differ.
 */
private fun getProducts(products: State<List<Product>>): List<Product> { return products.value }

/**
 * Returns the stored value with no recomputation from the sales list.
 */
private fun getTodayTotal(todayTotal: State<Long>): Long { return todayTotal.value }

/**
 * Kept as its own State<Int>, apart from getTodayTotal, so the count and the total are read
 * separately.
 */
private fun getTodayCount(todayCount: State<Int>): Int { return todayCount.value }

/**
 * Reads a holder separate from the one behind getSaleClients, so the two can hold different client
 * lists.
 */
private fun getClientsList(clientsList: State<List<Client>>): List<Client> { return clientsList.value }
