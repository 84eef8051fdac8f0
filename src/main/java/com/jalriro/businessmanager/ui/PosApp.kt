/*
 * Builds the whole point-of-sale interface as one composable that works like a hand-made router.
 * PosApp first gets every screen's view model from the shared factory and keeps a tab index, a
 * product-form id and one visibility flag per full-screen page in saveable state. It then tests
 * those flags in a fixed order, and the first one set draws its page, registers a back handler and
 * returns. If no flag is set, it draws the five-tab scaffold. The businessType string from
 * SettingsStore picks the labels and decides which shortcuts appear, and tabsFor and tabTitle
 * supply the bottom bar entries and the top bar title.
 */
package com.jalriro.businessmanager.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.ui.caisse.CaisseScreen
import com.jalriro.businessmanager.ui.caisse.CashSessionViewModel
import com.jalriro.businessmanager.ui.clients.ClientsScreen
import com.jalriro.businessmanager.ui.clients.ClientsViewModel
import com.jalriro.businessmanager.ui.cloud.CloudAccountScreen
import com.jalriro.businessmanager.ui.cloud.CloudAccountViewModel
import com.jalriro.businessmanager.ui.dashboard.DashboardScreen
import com.jalriro.businessmanager.ui.dataio.ImportExportScreen
import com.jalriro.businessmanager.ui.dataio.ImportExportViewModel
import com.jalriro.businessmanager.ui.happyhours.HappyHoursScreen
import com.jalriro.businessmanager.ui.happyhours.HappyHoursViewModel
import com.jalriro.businessmanager.ui.invoices.FacturationScreen
import com.jalriro.businessmanager.ui.invoices.InvoicesViewModel
import com.jalriro.businessmanager.ui.kitchen.KitchenScreen
import com.jalriro.businessmanager.ui.kitchen.KitchenViewModel
import com.jalriro.businessmanager.ui.more.MoreScreen
import com.jalriro.businessmanager.ui.openorders.OpenOrdersScreen
import com.jalriro.businessmanager.ui.openorders.OpenOrdersViewModel
import com.jalriro.businessmanager.ui.procurement.DeliveryNotesScreen
import com.jalriro.businessmanager.ui.procurement.DeliveryNotesViewModel
import com.jalriro.businessmanager.ui.procurement.PurchaseOrdersScreen
import com.jalriro.businessmanager.ui.procurement.PurchaseOrdersViewModel
import com.jalriro.businessmanager.ui.products.ProductFormScreen
import com.jalriro.businessmanager.ui.products.ProductsScreen
import com.jalriro.businessmanager.ui.products.ProductsViewModel
import com.jalriro.businessmanager.ui.promotions.PromotionsScreen
import com.jalriro.businessmanager.ui.promotions.PromotionsViewModel
import com.jalriro.businessmanager.ui.revenue.RevenueScreen
import com.jalriro.businessmanager.ui.sale.ReceiptScreen
import com.jalriro.businessmanager.ui.sale.SaleScreen
import com.jalriro.businessmanager.ui.sale.SaleViewModel
import com.jalriro.businessmanager.ui.sales.SalesScreen
import com.jalriro.businessmanager.ui.sales.SalesViewModel
import com.jalriro.businessmanager.ui.servers.ServersScreen
import com.jalriro.businessmanager.ui.servers.ServersViewModel
import com.jalriro.businessmanager.ui.settings.SettingsScreen
import com.jalriro.businessmanager.ui.shopping.ShoppingScreen
import com.jalriro.businessmanager.ui.shopping.ShoppingViewModel
import com.jalriro.businessmanager.ui.subscription.TrialOffersScreen
import com.jalriro.businessmanager.ui.suppliers.SuppliersScreen
import com.jalriro.businessmanager.ui.suppliers.SuppliersViewModel
import com.jalriro.businessmanager.ui.zones.ZonesScreen
import com.jalriro.businessmanager.ui.zones.ZonesViewModel
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

// Aucun formulaire produit ouvert
private const val NO_FORM = -1L
/**
 * These indices serve three purposes: they are the value stored in the saved tab state, the first
 * element of each tabsFor triple, and the keys of the when in PosApp. Changing one changes the
 * selection, the title and the content together.
 */
internal const val TAB_ACCUEIL = 0
internal const val TAB_VENTES = 1
internal const val TAB_CAISSE = 2
internal const val TAB_PRODUITS = 3
internal const val TAB_PLUS = 4

/** Conteneur racine de l'app POS + navigation par onglets. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosApp() {
    // Every view model is requested before any early return, so each one is obtained on every
    // composition. For the same store owner, viewModel() hands back the same instance. Data such
    // as the cart or an open order therefore lives on while its page is hidden.
    val productsVm: ProductsViewModel = viewModel(factory = appViewModelFactory)
    val saleVm: SaleViewModel = viewModel(factory = appViewModelFactory)
    val salesVm: SalesViewModel = viewModel(factory = appViewModelFactory)
    val clientsVm: ClientsViewModel = viewModel(factory = appViewModelFactory)
    val suppliersVm: SuppliersViewModel = viewModel(factory = appViewModelFactory)
    val promotionsVm: PromotionsViewModel = viewModel(factory = appViewModelFactory)
    val invoicesVm: InvoicesViewModel = viewModel(factory = appViewModelFactory)
    val cloudVm: CloudAccountViewModel = viewModel(factory = appViewModelFactory)
    val openOrdersVm: OpenOrdersViewModel = viewModel(factory = appViewModelFactory)
    val cashVm: CashSessionViewModel = viewModel(factory = appViewModelFactory)
    val serversVm: ServersViewModel = viewModel(factory = appViewModelFactory)
    val zonesVm: ZonesViewModel = viewModel(factory = appViewModelFactory)
    val happyHoursVm: HappyHoursViewModel = viewModel(factory = appViewModelFactory)
    val shoppingVm: ShoppingViewModel = viewModel(factory = appViewModelFactory)
    val poVm: PurchaseOrdersViewModel = viewModel(factory = appViewModelFactory)
    val deliveryVm: DeliveryNotesViewModel = viewModel(factory = appViewModelFactory)
    val kitchenVm: KitchenViewModel = viewModel(factory = appViewModelFactory)
    val importExportVm: ImportExportViewModel = viewModel(factory = appViewModelFactory)
    // rememberSaveable keeps the tab and the page flags across configuration changes and
    // saved-state restoration, so a rotation reopens the same page.
    var tab by rememberSaveable { mutableStateOf(TAB_ACCUEIL) }
    // NO_FORM hides the product form, 0L opens it for a new product (the Products tab's floating
    // button), and any other value edits the product with that id (ProductsScreen's onEdit).
    var formProductId by rememberSaveable { mutableLongStateOf(NO_FORM) }
    // Several flags can be true at once. For example, showSale stays true while a receipt is
    // shown. Only the order of the if-checks below decides which page is visible, and the tab
    // scaffold appears only when all of them are false.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    var showRevenue by rememberSaveable { mutableStateOf(false) }
    var showClients by rememberSaveable { mutableStateOf(false) }
    var showSuppliers by rememberSaveable { mutableStateOf(false) }
    var showImportExport by rememberSaveable { mutableStateOf(false) }
    var showPromotions by rememberSaveable { mutableStateOf(false) }
    var showInvoices by rememberSaveable { mutableStateOf(false) }
    var showSync by rememberSaveable { mutableStateOf(false) }
    var showOpenOrders by rememberSaveable { mutableStateOf(false) }
    var showOffers by rememberSaveable { mutableStateOf(false) }
    var showSale by rememberSaveable { mutableStateOf(false) }
    var showServers by rememberSaveable { mutableStateOf(false) }
    var showZones by rememberSaveable { mutableStateOf(false) }
    var showHappyHours by rememberSaveable { mutableStateOf(false) }
    var showShopping by rememberSaveable { mutableStateOf(false) }
    var showPurchaseOrders by rememberSaveable { mutableStateOf(false) }
    var showDeliveryNotes by rememberSaveable { mutableStateOf(false) }
    var showKitchen by rememberSaveable { mutableStateOf(false) }
    // The cloud account state is collected at the top level because both the trial offers page and
    // the dashboard's trial countdown read it.
    val cloudState by cloudVm.state.collectAsState()
    // The context is used for SettingsStore and for every toast, including the ones raised from
    // the scan callback and the auto-close collector.
    val ctx = LocalContext.current

    // Réglages de la boutique
    val settingsStore = SettingsStore(ctx)
    // Prévient l'utilisateur quand une liste de courses est clôturée automatiquement
    // Started before any early return, so the collection keeps running whichever screen is shown.
    // If it were placed after a return, opening a full-screen page would drop it from composition
    // and cancel it, and auto-close toasts would be lost. It runs once and is cancelled only when
    // PosApp leaves composition.
    LaunchedEffect(Unit) {
        // collect suspends for the life of the effect, and each list name it receives raises one
        // short toast.
        shoppingVm.autoClosed.collect { name ->
            Toast.makeText(ctx, "Liste « $name » enregistrée dans l'historique.", Toast.LENGTH_SHORT).show()
        }
    }
    // businessType is compared against the plain strings "retail", "service" and "restaurant". Any
    // value that is not "retail" takes the non-retail paths, so an unknown type starts sales
    // through open orders and shows the servers shortcut.
    val businessType = settingsStore.businessType

    // Écran du reçu de vente
    val receipt by saleVm.receipt.collectAsState()

    // Historique des ventes (pour le chiffre d'affaires)
    val sales by salesVm.sales.collectAsState()

    // État de la session de caisse
    val sessionOpen by cashVm.isOpen.collectAsState()

    // Écran des réglages
    if (showSettings) {
        // Settings are checked first, so they cover every other page, even a receipt waiting to be
        // dismissed.
        BackHandler { showSettings = false }
        SettingsScreen(onClose = { showSettings = false })
        // Returning here skips the tab scaffold and every later check. Each full-screen page below
        // follows the same pattern: back handler, page, return.
        return
    }

    // Écran du reçu
    if (receipt != null) {
        // Back dismisses only the receipt, with the same effect as onNewSale.
        BackHandler { saleVm.dismissReceipt() }
        // The receipt is checked before showSale because checkout leaves showSale set. onNewSale
        // only dismisses the receipt, so the sale entry screen comes back. onHome also clears
        // showSale and selects the Accueil tab, which lands on the dashboard instead.
        ReceiptScreen(
            receipt = receipt!!,
            onNewSale = { saleVm.dismissReceipt() },
            onHome = {
                saleVm.dismissReceipt()
                showSale = false
                tab = TAB_ACCUEIL
            },
        )
        return
    }

    // Écran de saisie d'une vente
    if (showSale) {
        // These flows are collected only inside this branch, so the sale view model's products,
        // cart, total, clients and promotion discount are observed only while the sale page is
        // drawn.
        val saleProducts by saleVm.products.collectAsState()
        val cart by saleVm.cart.collectAsState()
        val total by saleVm.total.collectAsState()
        val clients by saleVm.clients.collectAsState()
        val selectedClient by saleVm.selectedClient.collectAsState()
        val promoDiscount by saleVm.promoDiscount.collectAsState()
        // Scanner de code-barres (ZXing)
        // Registered only while the sale screen is composed. Null contents means the scan was
        // cancelled. onBarcodeScanned adds the matching product and toasts its name or a refusal.
        val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
            val code = result.contents
            if (code == null) {
                Toast.makeText(ctx, "Scan annulé", Toast.LENGTH_SHORT).show()
            } else {
                // The whole scan result is passed on, not just the code, and the function receives
                // the sale view model and the context so it can add the product and show its own
                // toast.
                onBarcodeScanned(saleVm, ctx, result)
            }
        }
        // The system back and the arrow button both just clear showSale. The cart held by saleVm
        // is left alone here.
        BackHandler { showSale = false }
        // The top bar title comes from businessType.label(), which asks Lexicon for the new-sale
        // wording of the current business type.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text(businessType.label()) },
                    navigationIcon = {
                        IconButton(onClick = { showSale = false }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour")
                        }
                    },
                    colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
            },
        ) { padding ->
            SaleScreen(
                products = saleProducts,
                cart = cart,
                total = total,
                onAdd = saleVm::addToCart,
                onRemove = saleVm::removeFromCart,
                onSetQuantity = saleVm::setQuantity,
                clients = clients,
                selectedClient = selectedClient,
                onSelectClient = saleVm::selectClient,
                promoDiscount = promoDiscount,
                onCheckout = saleVm::checkout,
                // Le scan n'est proposé qu'en commerce de détail
                scanEnabled = businessType == "retail",
                onScanBarcode = {
                    scanLauncher.launch(
                        ScanOptions()
                            .setPrompt("Scannez un code-barres ou un QR code")
                            .setBeepEnabled(true)
                            .setOrientationLocked(false),
                    )
                },
                modifier = Modifier.padding(padding),
            )
        }
        return
    }

    // Écran plein écran d'ajout / modification d'un produit
    if (formProductId != NO_FORM) {
        // The form receives the id unchanged, so 0L and real ids reach ProductFormScreen the same
        // way. Both exits reset the id to NO_FORM, which hands control back to the tabs.
        BackHandler { formProductId = NO_FORM }
        ProductFormScreen(
            productId = formProductId,
            vm = productsVm,
            onClose = { formProductId = NO_FORM },
        )
        return
    }

    // Écran du chiffre d'affaires
    if (showRevenue) {
        BackHandler { showRevenue = false }
        // The revenue page gets the sales list already collected at the top, so no extra flow is
        // opened here.
        RevenueScreen(sales = sales, onBack = { showRevenue = false })
        return
    }

    // Écran des fiches clients
    if (showClients) {
        BackHandler { showClients = false }
        ClientsScreen(viewModel = clientsVm, onBack = { showClients = false })
        return
    }

    // Écran des fiches fournisseurs
    if (showSuppliers) {
        BackHandler { showSuppliers = false }
        SuppliersScreen(viewModel = suppliersVm, onBack = { showSuppliers = false })
        return
    }

    // Écran d'import / export des données
    if (showImportExport) {
        BackHandler { showImportExport = false }
        ImportExportScreen(viewModel = importExportVm, onBack = { showImportExport = false })
        return
    }

    // Écran des promotions
    if (showPromotions) {
        BackHandler { showPromotions = false }
        PromotionsScreen(vm = promotionsVm, onClose = { showPromotions = false })
        return
    }

    // Écran de facturation
    if (showInvoices) {
        BackHandler { showInvoices = false }
        FacturationScreen(viewModel = invoicesVm, onBack = { showInvoices = false })
        return
    }

    // Écran du compte cloud
    if (showSync) {
        BackHandler { showSync = false }
        CloudAccountScreen(viewModel = cloudVm, onBack = { showSync = false })
        return
    }

    // Écran des offres d'essai
    if (showOffers) {
        BackHandler { showOffers = false }
        // onContinue only hides the page, and the offers are read from the same cloud state the
        // dashboard uses for its countdown.
        TrialOffersScreen(state = cloudState, onContinue = { showOffers = false })
        return
    }

    // Écran des commandes en cours
    if (showOpenOrders) {
        // Both the system back and the on-screen back call closeEditor before clearing the flag,
        // so leaving the page always runs the same cleanup on the shared view model.
        BackHandler { openOrdersVm.closeEditor(); showOpenOrders = false }
        OpenOrdersScreen(viewModel = openOrdersVm, onBack = { openOrdersVm.closeEditor(); showOpenOrders = false })
        return
    }

    // Écran des serveurs / intervenants
    if (showServers) {
        BackHandler { showServers = false }
        // With "service" the page is titled Intervenants. Every other type, restaurant included,
        // uses Serveurs, which matches serversLabel in the More tab.
        val title = if (businessType == "service") "Intervenants" else "Serveurs"
        ServersScreen(viewModel = serversVm, title = title, onBack = { showServers = false })
        return
    }

    // Écran des zones de l'établissement
    if (showZones) {
        BackHandler { showZones = false }
        // The zones title is fixed, unlike the servers title, whatever the business type.
        ZonesScreen(
            vm = zonesVm,
            title = "Zones",
            onClose = { showZones = false },
        )
        return
    }

    // Écran des happy hours
    if (showHappyHours) {
        BackHandler { showHappyHours = false }
        HappyHoursScreen(vm = happyHoursVm, onClose = { showHappyHours = false })
        return
    }

    // Écran de la liste de courses
    if (showShopping) {
        BackHandler { showShopping = false }
        // The shopping page has two ways out. onBack only hides it and leaves the list as it is.
        // onClose closes the list through the view model first, then hides the page and selects
        // the Caisse tab.
        ShoppingScreen(
            viewModel = shoppingVm,
            onBack = { showShopping = false },
            onClose = {
                // Clôture la liste de courses puis bascule sur l'onglet Caisse.
                shoppingVm.close()
                showShopping = false
                tab = TAB_CAISSE
            },
        )
        return
    }

    // Bons de commande fournisseurs
    if (showPurchaseOrders) {
        // As with open orders, both exits call close on the purchase-order view model before the
        // flag is cleared.
        BackHandler { poVm.close(); showPurchaseOrders = false }
        PurchaseOrdersScreen(vm = poVm, onClose = { poVm.close(); showPurchaseOrders = false })
        return
    }

    // Bons de livraison
    if (showDeliveryNotes) {
        // Delivery notes follow the same order: close on the view model first, then hide the page.
        BackHandler { deliveryVm.close(); showDeliveryNotes = false }
        DeliveryNotesScreen(viewModel = deliveryVm, onBack = { deliveryVm.close(); showDeliveryNotes = false })
        return
    }

    // Écran cuisine
    if (showKitchen) {
        // The kitchen page can only be opened from the More tab, where its shortcut appears for
        // restaurants only.
        BackHandler { showKitchen = false }
        KitchenScreen(viewModel = kitchenVm, onBack = { showKitchen = false })
        return
    }

    // Retour depuis un autre onglet : revient à l'accueil
    BackHandler(enabled = tab != TAB_ACCUEIL) { tab = TAB_ACCUEIL }

    // These values are collected only when no full-screen page is shown, because every branch
    // above returns first.
    val products by productsVm.products.collectAsState()
    val todayTotal by salesVm.todayTotal.collectAsState()
    val todayCount by salesVm.todayCount.collectAsState()
    val clients by clientsVm.clients.collectAsState()
    val shopName = settingsStore.displayName()
    // A product counts as low stock only if its stock is tracked and 5 or fewer units remain. A
    // tracked product at 5 counts, one at 6 does not, and an untracked product never counts,
    // whatever its quantity.
    val lowStock = products.count { it.trackStock && it.stockQty <= 5 }
    // The shop counts as customized as soon as any one of phone, address or logo is set. The
    // dashboard receives this as a flag.
    val settingsCustomized = settingsStore.phone.isNotBlank() ||
        settingsStore.address.isNotBlank() ||
        settingsStore.logoPath != null

    // The main scaffold is composed only when every page flag is false and formProductId is
    // NO_FORM.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(tabTitle(tab, businessType)) },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                    titleContentColor = MaterialTheme.colorScheme.onSurface,
                ),
            )
        },
        bottomBar = {
            NavigationBar {
                // Each triple is destructured into index, label and icon. An item is selected when
                // its index equals tab, and a tap stores that index, which also changes the title
                // through tabTitle.
                tabsFor(businessType).forEach { (index, label, icon) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(icon, contentDescription = label) },
                        label = { Text(label) },
                    )
                }
            }
        },
        floatingActionButton = {
            // Bouton d'ajout de produit, affiché seulement sur l'onglet Produits.
            if (tab == TAB_PRODUITS) {
                // 0 ouvre le formulaire d'un nouveau produit
                FloatingActionButton(onClick = { formProductId = 0L }) {
                    Icon(Icons.Filled.Add, contentDescription = "Nouveau produit")
                }
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // TAB_PLUS has no explicit branch, so else draws the More page for it and for any
            // other stored value, just as tabTitle falls back to "Plus". The More page's flags
            // hide open orders and servers for retail and show kitchen, zones and happy hours only
            // for restaurants.
            when (tab) {
                TAB_ACCUEIL -> DashboardScreen(
                    shopName = shopName,
                    todayTotal = todayTotal,
                    todayCount = todayCount,
                    productCount = products.size,
                    lowStockCount = lowStock,
                    onOpenSale = {
                        // Hors commerce de détail, une vente démarre par une nouvelle commande en cours.
                        if (businessType != "retail") {
                            // newOrder is called before the flag is raised, so the open-orders
                            // page opens on a fresh order rather than on the list.
                            openOrdersVm.newOrder()
                            showOpenOrders = true
                        } else {
                            // Only retail uses the direct cart screen. It has the barcode scanner
                            // when businessType is "retail".
                            showSale = true
                        }
                    },
                    sessionOpen = sessionOpen,
                    onOpenCash = { tab = TAB_CAISSE },
                    trialDaysLeft = run {
                        // A trial end that is not in the future gives 0, so an expired trial never
                        // shows a negative count.
                        val trialEndsAt = cloudState.trialEndsAt
                        // The remaining milliseconds are rounded up to whole days. With 1 ms left,
                        // (1 + 86_399_999) / 86_400_000 gives 1. With exactly one day left it
                        // gives 1. With one day and 1 ms left it gives 2.
                        val now = System.currentTimeMillis()
                        // Jours d'essai restants, arrondis au jour supérieur
                        if (trialEndsAt > now) ((trialEndsAt - now + 86_399_999L) / 86_400_000L).toInt() else 0
                    },
                    onOpenOffers = { showOffers = true },
                    businessType = businessType,
                    salesCount = sales.size,
                    clientCount = clients.size,
                    settingsCustomized = settingsCustomized,
                    onOpenProducts = { tab = TAB_PRODUITS },
                    onOpenSettings = { showSettings = true },
                    onOpenClients = { showClients = true },
                )
                // The sales tab shares todayTotal, todayCount and sessionOpen with the dashboard,
                // so both show the same figures.
                TAB_VENTES -> SalesScreen(
                    todayTotal = todayTotal,
                    todayCount = todayCount,
                    sales = sales,
                    sessionOpen = sessionOpen,
                    onNewSale = {
                        if (businessType != "retail") {
                            // The same routing as the dashboard's onOpenSale: outside retail a new
                            // open order is created before the page is shown.
                            openOrdersVm.newOrder()
                            showOpenOrders = true
                        } else {
                            showSale = true
                        }
                    },
                    onOpenCash = { tab = TAB_CAISSE },
                )
                // The cash tab uses the same cashVm whose isOpen flow feeds sessionOpen, so
                // opening or closing a session here is reflected on the dashboard and the sales
                // tab.
                TAB_CAISSE -> CaisseScreen(viewModel = cashVm)
                // onEdit stores the product id in formProductId, so the next composition replaces
                // the tabs with the full-screen form. Deletion is passed to a PosAppProductDeleter
                // built around productsVm.
                TAB_PRODUITS -> ProductsScreen(
                    products = products,
                    onEdit = { formProductId = it },
                    onDelete = PosAppProductDeleter(productsVm),
                )
                // Onglet « Plus » : raccourcis vers les autres écrans.
                else -> MoreScreen(
                    showOpenOrders = businessType != "retail",
                    openOrdersLabel = if (businessType == "service") "Dossiers" else "Commandes en cours",
                    showServers = businessType != "retail",
                    serversLabel = if (businessType == "service") "Intervenants" else "Serveurs",
                    showKitchen = businessType == "restaurant",
                    showZones = businessType == "restaurant",
                    showHappyHours = businessType == "restaurant",
                    onOpenRevenue = { showRevenue = true },
                    onOpenOpenOrders = { showOpenOrders = true },
                    onOpenServers = { showServers = true },
                    onOpenKitchen = { showKitchen = true },
                    onOpenZones = { showZones = true },
                    onOpenHappyHours = { showHappyHours = true },
                    onOpenShopping = { showShopping = true },
                    onOpenPurchaseOrders = { showPurchaseOrders = true },
                    onOpenDeliveryNotes = { showDeliveryNotes = true },
                    onOpenOffers = { showOffers = true },
                    onOpenClients = { showClients = true },
                    onOpenSuppliers = { showSuppliers = true },
                    onOpenPromotions = { showPromotions = true },
                    onOpenInvoices = { showInvoices = true },
                    onOpenSync = { showSync = true },
                    onOpenSettings = { showSettings = true },
                    onOpenImportExport = { showImportExport = true },
                )
            }
        }
    }
}

/** Onglets de la barre du bas : (index, libellé, icône), libellés selon le métier (Lexicon). */
internal fun tabsFor(businessType: String): List<Triple<Int, String, ImageVector>> = listOf(
    Triple(TAB_ACCUEIL, "Accueil", Icons.Filled.Home),
    Triple(TAB_VENTES, Lexicon.sales(businessType), Icons.AutoMirrored.Filled.ReceiptLong),
    Triple(TAB_CAISSE, "Caisse", Icons.Filled.PointOfSale),
    Triple(TAB_PRODUITS, Lexicon.products(businessType), Icons.Filled.Inventory2),
    Triple(TAB_PLUS, "Plus", Icons.Filled.MoreHoriz),
)

/** Titre de la barre du haut : le libellé de l'onglet ; toute autre valeur est « Plus ». */
internal fun tabTitle(tab: Int, businessType: String): String =
    tabsFor(businessType).firstOrNull { it.first == tab }?.second ?: "Plus"

/** Titre de l'écran de saisie d'une vente pour ce métier. */
private fun String.label(): String = Lexicon.newSale(this)
