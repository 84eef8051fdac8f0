/*
 * Builds the single ViewModelProvider.Factory that screens use to obtain their ViewModels; when a
 * ViewModel class is requested, the lifecycle library runs the initializer registered for that
 * class. Every initializer takes the Application from the creation extras, casts it to HbmApp and
 * passes its repository to the new ViewModel, so dependencies come from the application object
 * rather than being created here. CloudAccountViewModel also gets the auth store, sync manager and
 * settings store from that same application.
 */
package com.jalriro.businessmanager.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.ui.caisse.CashSessionViewModel
import com.jalriro.businessmanager.ui.clients.ClientsViewModel
import com.jalriro.businessmanager.ui.cloud.CloudAccountViewModel
import com.jalriro.businessmanager.ui.dataio.ImportExportViewModel
import com.jalriro.businessmanager.ui.happyhours.HappyHoursViewModel
import com.jalriro.businessmanager.ui.invoices.InvoicesViewModel
import com.jalriro.businessmanager.ui.kitchen.KitchenViewModel
import com.jalriro.businessmanager.ui.openorders.OpenOrdersViewModel
import com.jalriro.businessmanager.ui.procurement.DeliveryNotesViewModel
import com.jalriro.businessmanager.ui.procurement.PurchaseOrdersViewModel
import com.jalriro.businessmanager.ui.products.ProductsViewModel
import com.jalriro.businessmanager.ui.promotions.PromotionsViewModel
import com.jalriro.businessmanager.ui.sale.SaleViewModel
import com.jalriro.businessmanager.ui.sales.SalesViewModel
import com.jalriro.businessmanager.ui.servers.ServersViewModel
import com.jalriro.businessmanager.ui.shopping.ShoppingViewModel
import com.jalriro.businessmanager.ui.suppliers.SuppliersViewModel
import com.jalriro.businessmanager.ui.zones.ZonesViewModel

/**
 * Factory centrale : chaque ViewModel est construit via son initializer.
 */
val appViewModelFactory: ViewModelProvider.Factory = viewModelFactory {
    // Precondition for every initializer: the creation extras must carry APPLICATION_KEY and that
    // Application must be an HbmApp, otherwise the cast throws and no ViewModel is built. Extras
    // supplied by a ComponentActivity or Fragment include the application.
    initializer { ProductsViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { SaleViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { SalesViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { ClientsViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { SuppliersViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { PromotionsViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { InvoicesViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { OpenOrdersViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { CashSessionViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { ServersViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { KitchenViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { ImportExportViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { ZonesViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { HappyHoursViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { ShoppingViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { PurchaseOrdersViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer { DeliveryNotesViewModel((this[APPLICATION_KEY] as HbmApp).repository) }
    initializer {
        // The application is read once into a local because this ViewModel needs four of its
        // members instead of only the repository.
        val app = this[APPLICATION_KEY] as HbmApp
        // Arguments are positional, so their order must match the constructor: auth store,
        // repository, sync manager, settings store.
        CloudAccountViewModel(app.authStore, app.repository, app.syncManager, app.settingsStore)
    }
}
