package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext

/**
 * All DAOs come from the one database, so withTransaction spans every table used here.
 */
class PosRepository(
    private val db: AppDatabase,
    private val settingsStore: SettingsStore,
) {
    private val productDao = db.productDao()
    private val saleDao = db.saleDao()
    private val clientDao = db.clientDao()
    private val supplierDao = db.supplierDao()
    private val promotionDao = db.promotionDao()
    private val invoiceDao = db.invoiceDao()
    private val openOrderDao = db.openOrderDao()
    private val cashSessionDao = db.cashSessionDao()
    private val serverDao = db.serverDao()
    private val zoneDao = db.zoneDao()
    private val happyHourDao = db.happyHourDao()
    private val shoppingDao = db.shoppingDao()
    private val purchaseOrderDao = db.purchaseOrderDao()
    private val deliveryNoteDao = db.deliveryNoteDao()

    val products: Flow<List<Product>> = productDao.observeAll()
    val categories: Flow<List<String>> = productDao.observeCategories()
    val salesWithLines: Flow<List<SaleWithLines>> = saleDao.observeSalesWithLines()
    val clients: Flow<List<Client>> = clientDao.observeAll()
    val suppliers: Flow<List<Supplier>> = supplierDao.observeAll()
    val promotions: Flow<List<Promotion>> = promotionDao.observeAll()
    val activePromotions: Flow<List<Promotion>> = promotionDao.observeActive()
    val activePromotionsWithItems: Flow<List<PromotionWithItems>> = promotionDao.observeActiveWithItems()
    val invoices: Flow<List<InvoiceWithLines>> = invoiceDao.observeAllWithLines()
    val openOrders: Flow<List<OpenOrderWithLines>> = openOrderDao.observeActiveWithLines()
    val currentSession: Flow<CashSessionWithMovements?> = cashSessionDao.observeCurrentWithMovements()
    val sessions: Flow<List<CashSession>> = cashSessionDao.observeAll()
    val servers: Flow<List<Server>> = serverDao.observeActive()
    val zones: Flow<List<Zone>> = zoneDao.observeActive()
    val happyHours: Flow<List<HappyHourWithAdjustments>> = happyHourDao.observeAll()
    val activeHappyHour: Flow<HappyHourWithAdjustments?> = happyHourDao.observeActive()
    val shoppingLists: Flow<List<ShoppingListWithItems>> = shoppingDao.observeLists()
    val purchaseOrders: Flow<List<PurchaseOrder>> = purchaseOrderDao.observeAll()
    val deliveryNotes: Flow<List<DeliveryNote>> = deliveryNoteDao.observeAll()
    /**
     * Emits only after all thirteen counts have emitted once, then re-sums on every change. Three
     * tables with one pending row each give 3.
     */
    val pendingCount: Flow<Int> = combine(
        productDao.observePendingCount(),
        clientDao.observePendingCount(),
        supplierDao.observePendingCount(),
        promotionDao.observePendingCount(),
        saleDao.observePendingCount(),
        openOrderDao.observePendingCount(),
        invoiceDao.observePendingCount(),
        cashSessionDao.observePendingCount(),
        serverDao.observePendingCount(),
        zoneDao.observePendingCount(),
        happyHourDao.observePendingCount(),
        purchaseOrderDao.observePendingCount(),
        deliveryNoteDao.observePendingCount(),
    ) { parts -> parts.sum() }
    fun purchaseOrder(id: Long): Flow<PurchaseOrder?> = purchaseOrderDao.observeOne(id)
    fun deliveryNote(id: Long): Flow<DeliveryNote?> = deliveryNoteDao.observeOne(id)

    fun sessionSales(sessionId: Long): Flow<List<SaleWithLines>> = saleDao.observeBySession(sessionId)
    fun sessionTotal(sessionId: Long): Flow<Long> = saleDao.observeSessionTotal(sessionId)
    fun sessionCount(sessionId: Long): Flow<Int> = saleDao.observeSessionCount(sessionId)
    fun sessionCash(sessionId: Long): Flow<Long> = saleDao.observeSessionCash(sessionId)
    fun sessionMovements(sessionId: Long): Flow<List<CashMovement>> = cashSessionDao.observeMovements(sessionId)
    fun totalSince(since: Long): Flow<Long> = saleDao.observeTotalSince(since)
    fun countSince(since: Long): Flow<Int> = saleDao.observeCountSince(since)

    /** Supprime TOUTES les données locales. */
    suspend fun clearLocalData() = withContext(Dispatchers.IO) { db.clearAllTables() }

    suspend fun getProduct(id: Long): Product? = productDao.getById(id)
    /** Cherche un produit par son code-barres. */
    suspend fun getProductByBarcode(barcode: String): Product? = productDao.getByBarcode(barcode.trim())

    // ---------- Serveurs ----------
    /** Crée (id == 0) ou renomme un serveur. */
    suspend fun saveServer(id: Long, name: String): Long {
        // An id of 0 creates a server and returns the new row id. Any other id is renamed in place
        // and returned unchanged.
        return if (id == 0L) {
            // Each new server gets a fresh random UUID as serverId and starts as pending sync.
            serverDao.insert(Server(name = name.trim(), serverId = UUID.randomUUID().toString(), pendingSync = true))
        } else {
            serverDao.rename(id, name.trim())
            id
        }
    }
    suspend fun deactivateServer(id: Long) { serverDao.deactivate(id) }

    // ---------- Zones ----------
    suspend fun saveZone(id: Long, name: String): Long {
        return if (id == 0L) {
            // Same rule as servers: an id of 0 inserts with a fresh UUID, otherwise the zone is
            // renamed.
            zoneDao.insert(Zone(name = name.trim(), zoneId = UUID.randomUUID().toString(), pendingSync = true))
        } else {
            zoneDao.rename(id, name.trim())
            id
        }
    }
    suspend fun deactivateZone(id: Long) { zoneDao.deactivate(id) }

    // ---------- Happy Hour ----------
    /** Crée (id == 0) ou met à jour une Happy Hour + ses ajustements. Retourne l'id. */
    suspend fun saveHappyHour(
        id: Long,
        name: String,
        adjustments: List<HappyHourAdjustment>,
    ): Long = db.withTransaction {
        val hhId = if (id == 0L) {
            happyHourDao.insertHappyHour(
                HappyHour(name = name.trim(), active = false, updatedAt = System.currentTimeMillis())
            )
        } else {
            // If no row has this id, nothing is updated, but the id is still returned and its
            // adjustments are still replaced.
            run {
                val cur = happyHourDao.getHappyHour(id)
                // An edit marks the row pendingSync so the change is counted as pending.
                if (cur != null) happyHourDao.updateHappyHour(
                    cur.copy(name = name.trim(), updatedAt = System.currentTimeMillis(), pendingSync = true)
                )
                id
            }
        }
        // Remplace les ajustements (delete + reinsert).
        happyHourDao.deleteAdjustmentsOf(hhId)
        if (adjustments.isNotEmpty()) {
            // The caller's happyHourId is overwritten, so adjustments built before the row existed
            // attach to hhId.
            happyHourDao.insertAdjustments(adjustments.map { it.copy(happyHourId = hhId) })
        }
        hhId
    }

    /** Active une Happy Hour en désactivant toutes les autres (une seule active à la fois). */
    suspend fun activateHappyHour(id: Long) = db.withTransaction {
        // Clearing every flag first inside one transaction keeps at most one Happy Hour active,
        // and observers never see two at once.
        happyHourDao.deactivateAll()
        // An id of 0 just turns every Happy Hour off.
        if (id != 0L) happyHourDao.activate(id)
    }

    suspend fun deleteHappyHour(id: Long) { happyHourDao.delete(id) }

    // ---------- Liste de courses locale ----------
    fun shoppingList(id: Long): Flow<ShoppingListWithItems?> = shoppingDao.observeList(id)

    suspend fun getShoppingListOnce(id: Long): ShoppingListWithItems? = shoppingDao.getListOnce(id)

    suspend fun createShoppingList(name: String, emoji: String = "🛒"): Long =
        shoppingDao.insertList(
            ShoppingList(
                name = name.trim().ifBlank { "Liste" }, emoji = emoji,
            )
        )

}
