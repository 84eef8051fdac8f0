/*
 * Keeps the local point-of-sale database and gives the rest of the app one object, PosRepository,
 * built from the Room database and a SettingsStore. Reads are Room flows taken from the DAOs once,
 * at construction. Writes are suspend functions, and those that touch several rows or tables run
 * inside db.withTransaction so they commit or roll back together. Cloud sync has two passes:
 * pushToCloud sends each table's pending rows and stores the uuids the server returns, and
 * pullFromCloud applies remote rows by uuid and returns the server time to pass as the next since.
 * Private JSON helpers at the end read optional values for both passes.
 */
package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import com.jalriro.businessmanager.data.cloud.CloudApi
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Facade for the POS domain. Wraps the DAOs and runs multi-step operations in transactions.
 * All DAOs come from the one database, so withTransaction spans every table used here.
 */
class PosRepository(
    val db: AppDatabase,
    private val settingsStore: SettingsStore,
) {
    /**
     * Each DAO is fetched once from the same database, so every flow and transaction below works
     * on one database. The fields are public, so callers can also reach a DAO directly without
     * going through the wrappers here.
     */
    val productDao = db.productDao()
    val saleDao = db.saleDao()
    val clientDao = db.clientDao()
    val supplierDao = db.supplierDao()
    val promotionDao = db.promotionDao()
    val invoiceDao = db.invoiceDao()
    val openOrderDao = db.openOrderDao()
    val cashSessionDao = db.cashSessionDao()
    val serverDao = db.serverDao()
    val zoneDao = db.zoneDao()
    val happyHourDao = db.happyHourDao()
    val shoppingDao = db.shoppingDao()
    val purchaseOrderDao = db.purchaseOrderDao()
    val deliveryNoteDao = db.deliveryNoteDao()

    /**
     * These flows are created once and shared by every collector. Room re-runs each query when its
     * tables change, so a collector gets fresh lists without calling anything.
     */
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
     * Sums the pending counts of thirteen tables, the same thirteen that pushToCloud sends.
     * combine waits until every source has emitted once, then re-sums the whole array whenever any
     * count changes: 2 pending products, 1 pending sale and 0 elsewhere give 3.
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
    /**
     * Single-row flows that emit null while the id has no row, for example after the document is
     * deleted.
     */
    fun purchaseOrder(id: Long): Flow<PurchaseOrder?> = purchaseOrderDao.observeOne(id)
    fun deliveryNote(id: Long): Flow<DeliveryNote?> = deliveryNoteDao.observeOne(id)

    /**
     * These are keyed by the local session id, the value openSession returns, not by the session
     * uuid.
     */
    fun sessionSales(sessionId: Long): Flow<List<SaleWithLines>> = saleDao.observeBySession(sessionId)
    fun sessionTotal(sessionId: Long): Flow<Long> = saleDao.observeSessionTotal(sessionId)
    fun sessionCount(sessionId: Long): Flow<Int> = saleDao.observeSessionCount(sessionId)
    fun sessionCash(sessionId: Long): Flow<Long> = saleDao.observeSessionCash(sessionId)
    fun sessionMovements(sessionId: Long): Flow<List<CashMovement>> = cashSessionDao.observeMovements(sessionId)
    /**
     * Sales keep their timestamp in epoch milliseconds (a pulled sale that lacks one gets the pull
     * time), so since must use the same unit.
     */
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
        // An id of 0 means a new row, and Room's insert returns the generated row id, which the
        // caller gets back. The name is trimmed on both paths, so "  Bar  " is stored as "Bar".
        return if (id == 0L) {
            // Each new server gets a fresh random UUID and starts as pending sync.
            serverDao.insert(Server(name = name.trim(), uuid = UUID.randomUUID().toString(), pendingSync = true))
        } else {
            // rename does not check that the id exists; the given id is returned either way.
            serverDao.rename(id, name.trim())
            id
        }
    }
    suspend fun deactivateServer(id: Long) { serverDao.deactivate(id) }

    // ---------- Zones ----------
    suspend fun saveZone(id: Long, name: String): Long {
        // Follows the same create-or-rename rule as saveServer, but a new zone is flagged with
        // dirty instead of pendingSync.
        return if (id == 0L) {
            zoneDao.insert(Zone(name = name.trim(), uuid = UUID.randomUUID().toString(), dirty = true))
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
        // A new Happy Hour is inserted inactive, and activateHappyHour is the only call here that
        // turns one on. An existing one is reloaded and copied, so fields not passed here, such as
        // active and uuid, keep their stored values.
        val hhId = if (id == 0L) {
            happyHourDao.insert(
                HappyHour(name = name.trim(), active = false, updatedAt = System.currentTimeMillis())
            )
        } else {
            // If no row has this id, the update is skipped, but the id is still returned and the
            // adjustments below are still written under it.
            val cur = happyHourDao.getHappyHour(id)
            if (cur != null) happyHourDao.updateHappyHour(
                cur.copy(name = name.trim(), updatedAt = System.currentTimeMillis(), pendingSync = true)
            )
            id
        }
        // Remplace les ajustements (delete + reinsert).
        happyHourDao.clearAdjustments(hhId)
        // An empty list leaves the Happy Hour with no adjustments, because the clear above has
        // already run. Each adjustment's happyHourId is overwritten with hhId, so callers may pass
        // 0 for a Happy Hour that is new.
        if (adjustments.isNotEmpty()) {
            happyHourDao.insertAdjustments(adjustments.map { it.copy(happyHourId = hhId) })
        }
        hhId
    }

    /** Active une Happy Hour en désactivant toutes les autres (une seule active à la fois). */
    suspend fun activateHappyHour(id: Long) = db.withTransaction {
        // Every active flag is cleared first, in the same transaction, so at most one stays
        // active. Passing 0 switches them all off and activates none.
        happyHourDao.deactivateAll()
        if (id != 0L) happyHourDao.activate(id)
    }

    suspend fun deleteHappyHour(id: Long) { happyHourDao.delete(id) }

    // ---------- Liste de courses locale ----------
    fun shoppingList(id: Long): Flow<ShoppingListWithItems?> = shoppingDao.observeList(id)

    /**
     * A one-shot read for code that needs the current items without collecting a flow. It gives
     * null when the list does not exist.
     */
    suspend fun getShoppingListOnce(id: Long): ShoppingListWithItems? = shoppingDao.getListOnce(id)

    /**
     * A blank name such as "   " is stored as "Liste", and the emoji defaults to a cart.
     */
    suspend fun createShoppingList(name: String, emoji: String = "🛒"): Long =
        shoppingDao.insertList(
            ShoppingList(
                name = name.trim().ifBlank { "Liste" }, emoji = emoji,
            )
        )

    // Shopping list operations: renaming and deleting lists, and adding, editing, checking,
    // unchecking, deleting and clearing the items inside them. Each item write goes through
    // the ShoppingDao and then refreshes the parent list.
    // ─── Shopping ───────────────────────────────────────────────────────────

    suspend fun renameShoppingList(id: Long, name: String, emoji: String) {
        // Uses the same blank-name fallback as createShoppingList.
        shoppingDao.renameList(id, name.trim().ifBlank { "Liste" }, emoji)
    }

    suspend fun deleteShoppingList(id: Long) {
        shoppingDao.deleteList(id)
    }

    /**
     * Defaults describe one loose unit in the "Autres" category with no linked product and no
     * price.
     */
    suspend fun addShoppingItem(
        listId: Long,
        name: String,
        quantity: Double = 1.0,
        unit: String = "pièce",
        category: String = "Autres",
        productId: Long? = null,
        priceFcfa: Long = 0L
    ) {
        // A blank name adds nothing and leaves the list untouched. A negative price is clamped, so
        // -500 is stored as 0.
        if (name.isBlank()) return
        shoppingDao.insertItem(
            ShoppingItem(listId = listId, name = name.trim(), quantity = quantity, unit = unit,
                category = category, productId = productId, priceFcfa = priceFcfa.coerceAtLeast(0))
        )
        shoppingDao.touchList(listId)
    }

    /**
     * The whole item is written as given, so the caller supplies every field. touchList uses
     * item.listId from the object passed in.
     */
    suspend fun updateShoppingItem(item: ShoppingItem) {
        shoppingDao.updateItem(item)
        shoppingDao.touchList(item.listId)
    }

    /**
     * The price is stored in the same DAO call that checks the item, and a negative price becomes
     * 0.
     */
    suspend fun checkShoppingItem(item: ShoppingItem, priceFcfa: Long) {
        shoppingDao.setCheckedWithPrice(item.id, true, priceFcfa.coerceAtLeast(0))
        shoppingDao.touchList(item.listId)
    }

    suspend fun uncheckShoppingItem(item: ShoppingItem) {
        shoppingDao.setChecked(item.id, false)
        shoppingDao.touchList(item.listId)
    }

    suspend fun deleteShoppingItem(item: ShoppingItem) {
        shoppingDao.deleteItem(item.id)
        shoppingDao.touchList(item.listId)
    }

    /**
     * Only checked items are removed; unchecked ones stay on the list.
     */
    suspend fun clearCheckedItems(listId: Long) {
        shoppingDao.clearChecked(listId)
        shoppingDao.touchList(listId)
    }

    /**
     * Clôture une session de courses : débite la caisse (si une session est
     * ouverte et que le total est positif) et archive la liste, de manière
     * atomique. Retourne true si le mouvement de caisse a été enregistré.
     */
    suspend fun closeShoppingList(listId: Long, name: String, total: Long): Boolean =
        db.withTransaction {
            // The session is read inside the transaction, so the check and the debit see the same
            // state.
            val session = cashSessionDao.getCurrent()
            // Both conditions are needed. A total of 0, or no open session, closes the list
            // without any cash movement and returns false. A total of 8,000 with an open session
            // debits 8,000 with the reason "Courses : " followed by the name.
            val debited = total > 0 && session != null
            if (debited) {
                // addCashMovement opens its own withTransaction, which Room runs inside this one,
                // so a failure in closeList also undoes the debit.
                addCashMovement(isCredit = false, amount = total, reason = "Courses : $name")
            }
            shoppingDao.closeList(listId)
            debited
        }

    /** Crée ou met à jour un produit ; retourne son id. */
    suspend fun saveProduct(product: Product): Long {
        // Toute sauvegarde côté UI = saisie manuelle.
        val manual = product.copy(manualPrice = true)
        // An id of 0 means insert and return the generated id; any other id means update and
        // return that same id.
        return if (manual.id == 0L) productDao.insert(manual)
        else { productDao.update(manual); manual.id }
    }

    suspend fun deleteProduct(product: Product) {
        productDao.delete(product)
    }

    /** Crée ou met à jour un client ; retourne son id. */
    suspend fun saveClientInfo(id: Long, name: String, phone: String?, note: String?): Long =
        if (id == 0L) clientDao.insert(Client(name = name, phone = phone, note = note))
        else { clientDao.updateInfo(id, name, phone, note); id }

    suspend fun deleteClient(client: Client) {
        clientDao.delete(client)
    }

    /** Règlement d'une dette client : le solde décroît. */
    suspend fun repayCredit(clientId: Long, amount: Long) {
        // The amount is passed negated, so repaying 3,000 hands -3,000 to addToBalance.
        clientDao.addToBalance(clientId, -amount)
    }

    /** Crée ou met à jour un fournisseur ; retourne son id. */
    suspend fun saveSupplierInfo(id: Long, name: String, phone: String?, note: String?): Long =
        if (id == 0L) supplierDao.insert(Supplier(name = name, phone = phone, note = note))
        else { supplierDao.updateInfo(id, name, phone, note); id }

    suspend fun deleteSupplier(supplier: Supplier) {
        supplierDao.delete(supplier)
    }

    // --- Portage de données CSV par bloc

    /** Types exportables/importables : (clé interne, libellé d'affichage). */
    fun getDataPortTypes(): List<Pair<String, String>> = listOf(
        "products" to "Produits",
        "clients" to "Clients",
        "suppliers" to "Fournisseurs",
    )

    /** Modèle CSV vide (en-têtes seules) pour un type donné. */
    fun csvTemplate(type: String): String = when (type) {
        "products" -> Csv.row("nom", "type", "categorie", "prix", "stock", "code_barres", "unite") + "\n"
        "suppliers" -> Csv.row("nom", "telephone", "note") + "\n"
        "clients" -> Csv.row("nom", "telephone", "note", "solde") + "\n"
        else -> throw IllegalArgumentException("Type inconnu : $type")
    }

    /**
     * Builds the whole backup in memory on the IO dispatcher. Only products, clients and suppliers
     * are written, and only the fields listed; local ids, uuids and sync flags are left out.
     */
    suspend fun exportJson(): String = withContext(Dispatchers.IO) {
        val root = JSONObject().apply {
            // format and version mark the file as this kind of backup, at version 1.
            put("format", "hbm-mobile-backup")
            put("version", 1)
            // The export time is in epoch milliseconds.
            put("exported_at", System.currentTimeMillis())
            put("products", JSONArray().apply {
                // allOnce reads a snapshot, not a flow. org.json drops a key whose value is null,
                // so a product with no barcode has no barcode key at all.
                productDao.allOnce().forEach { p ->
                    put(JSONObject().apply {
                        put("name", p.name)
                        put("type", p.type)
                        put("category", p.category)
                        // Money stays in whole FCFA as a Long, in the same unit as priceFcfa.
                        put("price", p.priceFcfa)
                        put("stock", p.stockQty)
                        put("barcode", p.barcode)
                        put("unit", p.unit)
                        put("description", p.description)
                        put("track_stock", p.trackStock)
                    })
                }
            })
            put("clients", JSONArray().apply {
                clientDao.allOnce().forEach { c ->
                    put(JSONObject().apply {
                        put("name", c.name)
                        put("phone", c.phone)
                        put("note", c.note)
                        // The balance is the client's running balance, the value repayCredit
                        // lowers, exported as it is.
                        put("balance", c.balanceFcfa)
                    })
                }
            })
            put("suppliers", JSONArray().apply {
                supplierDao.allOnce().forEach { s ->
                    put(JSONObject().apply {
                        put("name", s.name)
                        put("phone", s.phone)
                        put("note", s.note)
                    })
                }
            })
        }
        // Indents by two spaces so the file is readable.
        root.toString(2)
    }

    /**
     * Parsing and writing run on the IO dispatcher. type is the internal key from
     * getDataPortTypes, such as "products".
     */
    suspend fun importCsv(type: String, content: String): ImportResult =
        withContext(Dispatchers.IO) { importCsvBlock(content, type) }

    /**
     * A JSON backup is also parsed and applied on the IO dispatcher.
     */
    suspend fun importJson(content: String): ImportResult =
        withContext(Dispatchers.IO) { importJsonBlock(content) }

    suspend fun savePromotion(promotion: Promotion): Long {
        // Every saved promotion is flagged before it is written.
        val p = promotion.copy(dirty = true)
        // dirty is set on every save, so any edit makes the promotion pending again.
        return if (p.id == 0L) promotionDao.insert(p) else {
            promotionDao.update(p)
            p.id
        }
    }

    suspend fun deletePromotion(promotion: Promotion) {
        promotionDao.delete(promotion)
    }

    suspend fun createInvoice(clientName: String?, lines: List<InvoiceDraftLine>): Long =
        db.withTransaction {
            // The number is read and the invoice inserted in one transaction, so both commit
            // together or not at all.
            val number = invoiceDao.nextNumber()
            // The total is the sum of the draft lines' lineTotal: lines of 3,000 and 1,500 give
            // 4,500. An empty list gives an invoice with a total of 0 and no lines.
            val total = lines.sumOf { it.lineTotal }
            val inv = Invoice(
                number = number,
                clientName = clientName,
                totalFcfa = total,
            )
            val id = invoiceDao.insertInvoice(inv)
            // The lines need the invoice id returned by the insert above, which is why the invoice
            // row is written first.
            invoiceDao.insertLines(
                lines.map {
                    InvoiceLine(
                        invoiceId = id,
                        description = it.description,
                        quantity = it.quantity,
                        unitPriceFcfa = it.unitPriceFcfa,
                        lineTotalFcfa = it.lineTotal,
                    )
                },
            )
            id
        }

    suspend fun createInvoiceFromSale(sale: SaleWithLines): Long = db.withTransaction {
        val number = invoiceDao.nextNumber()
        // The amounts are copied from the sale rather than summed from its lines, so the sale's
        // discount and payment method are kept. saleUuid links the invoice to its sale, and
        // invoiceLock is set.
        val inv = Invoice(
            number = number,
            clientName = sale.sale.clientName,
            totalFcfa = sale.sale.totalFcfa,
            discountFcfa = sale.sale.discountFcfa,
            paymentMethod = sale.sale.paymentMethod,
            saleUuid = sale.sale.uuid,
            invoiceUuid = UUID.randomUUID().toString(),
            invoiceLock = true,
        )
        val invoiceId = invoiceDao.insertInvoice(inv)
        invoiceDao.insertLines(
            sale.lines.map {
                InvoiceLine(
                    invoiceId = invoiceId,
                    description = it.productName,
                    quantity = it.quantity,
                    unitPriceFcfa = it.unitPriceFcfa,
                    lineTotalFcfa = it.lineTotalFcfa,
                )
            },
        )
        invoiceId
    }

    /**
     * Records a completed sale in a single transaction.
     * @param discountFcfa applied to the order.
     * @param clientId/clientName the client the sale is linked to, if any.
     * @return generated saleId
     */
    suspend fun recordSale(
        cart: List<CartLine>,
        payments: List<PaymentInput>,
        discountFcfa: Long = 0L,
        clientId: Long? = null,
        clientName: String? = null,
        creditFcfa: Long = 0L,
    ): Long {
        // Calls the top-level recordSale that takes the repository as its first argument, not this
        // member; in that call discountFcfa comes before payments. Wrapping it here puts every
        // write it makes into one transaction.
        return db.withTransaction {
            recordSale(this@PosRepository, cart, discountFcfa, payments, clientId, clientName, creditFcfa)
        }
    }

    /**
     * Saves an open order in a single transaction.
     * Returns the open order id.
     */
    suspend fun saveOpenOrder(
        id: Long,
        cart: List<CartLine>,
        clientId: Long?,
        clientName: String?,
        dueDate: Long? = null,
        depositFcfa: Long = 0L,
        jobStatus: String? = null,
        serverUuid: String? = null,
        serverName: String? = null,
        tableLabel: String? = null,
        zoneUuid: String? = null,
        zoneName: String? = null,
    ): Long {
        // Follows the same pattern: the top-level saveOpenOrder takes the repository first, then
        // cart before id, and runs inside one transaction.
        return db.withTransaction {
            saveOpenOrder(this@PosRepository, cart, id, clientId, clientName, dueDate, depositFcfa, jobStatus, serverUuid, serverName, tableLabel, zoneUuid, zoneName)
        }
    }

    suspend fun deleteOpenOrder(id: Long) {
        openOrderDao.deleteById(id)
    }

    // --- Consignation workflow -------------------------------------

    /** Sets the job status of an open order. */
    suspend fun advanceJobStatus(id: Long, status: String) {
        // Writes the status string as given; this code enforces no order of statuses.
        openOrderDao.setJobStatus(id, status)
    }

    /** Sets the kitchen status of one open-order line and marks its order dirty. */
    suspend fun setLineKitchenStatus(lineId: Long, status: String) {
        // Both updates run in one transaction, so a line's status is never changed without its
        // order also being marked.
        db.withTransaction { openOrderDao.setLineKitchenStatus(lineId, status); openOrderDao.markDirtyByLine(lineId) }
    }

    /**
     * Final payment of an open order: records an actual Sale linked to the current cash session,
     * decrements stock for its lines, adds any unpaid part to the client's balance, records the
     * purchase for the client, and closes the order.
     * @param amountPaidFcfa what's paid now (may be 0).
     */
    suspend fun payOpenOrder(id: Long, amountPaidFcfa: Long) {
        db.withTransaction {
            // An unknown id leaves everything unchanged.
            val oo = openOrderDao.getWithLines(id) ?: return@withTransaction
            val total = oo.order.totalFcfa
            // The sale total is the order total, and change is whatever the payment exceeds it by.
            // A total of 10,000 paid with 12,000 gives change 2,000; paid with 6,000 it gives 0.
            val saleId = saleDao.insertSale(
                Sale(
                    totalFcfa = total,
                    paidFcfa = amountPaidFcfa,
                    changeFcfa = (amountPaidFcfa - total).coerceAtLeast(0L),
                    clientId = oo.order.clientId, clientName = oo.order.clientName,
                    openOrderId = oo.order.uuid, // dernier paiement de la consignation (lien par uuid)
                    isFinalPayment = true,
                    sessionId = cashSessionDao.getCurrent()?.id,
                ),
            )
            // The sale lines copy the order lines one to one, under the new sale id.
            saleDao.insertLines(oo.lines.map { l ->
                SaleLine(saleId = saleId, productId = l.productId, productName = l.productName,
                    unitPriceFcfa = l.unitPriceFcfa, quantity = l.quantity, lineTotalFcfa = l.lineTotalFcfa)
            })
            // A payment row, always with the method "especes", is added only when something is
            // paid now.
            if (amountPaidFcfa > 0L) {
                saleDao.insertPayments(listOf(SalePayment(saleId = saleId, method = "especes", amountFcfa = amountPaidFcfa)))
            }
            // Stock goes down by each line's quantity, and lines with no productId are skipped.
            for (l in oo.lines) l.productId?.let { productDao.decrementStock(it, l.quantity) }
            val cid = oo.order.clientId
            if (cid != null) {
                // With a total of 10,000 and 6,000 paid, unpaid is 4,000 and is added to the
                // client's balance. Paying 12,000 gives unpaid 0, so the balance is not touched.
                val unpaid = (total - amountPaidFcfa).coerceAtLeast(0L)
                // The second argument uses integer division, so 2,550 gives 25 and any total under
                // 100 gives 0. addPurchase sets the balance to 0, so it runs before the unpaid part
                // is added.
                clientDao.addPurchase(cid, total / 100, total)
                if (unpaid > 0L) clientDao.addToBalance(cid, unpaid)
            }
            // Closing the order comes last and records the amount paid now.
            openOrderDao.markClosed(id, amountPaidFcfa)
        }
    }

    /** True if there is a current cash session. */
    suspend fun hasOpenSession(): Boolean = cashSessionDao.getCurrent() != null
    /**
     * When a session is already open, its id is returned, so calling this twice opens only one
     * session. Otherwise a new session starts open and flagged needsSync, and a negative opening
     * fund becomes 0.
     */
    suspend fun openSession(openingFund: Long): Long = db.withTransaction {
        cashSessionDao.getCurrent()?.let { return@withTransaction it.id }
        cashSessionDao.insert(
            CashSession(
                uuid = UUID.randomUUID().toString(),
                openedAt = System.currentTimeMillis(),
                openingFund = openingFund.coerceAtLeast(0),
                isOpen = true,
                needsSync = true,
            ),
        )
    }

    /**
     * With no open session, the movement is dropped and nothing is written.
     */
    suspend fun addCashMovement(isCredit: Boolean, amount: Long, reason: String?) {
        db.withTransaction {
            val session = cashSessionDao.getCurrent() ?: return@withTransaction
            // A negative amount becomes 0, and a blank reason is stored as null.
            cashSessionDao.insertMovement(
                CashMovement(
                    sessionId = session.id,
                    isCredit = isCredit,
                    amountFcfa = amount.coerceAtLeast(0),
                    reason = reason?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
            // credit and debit are recomputed by creditTotal and debitTotal after the insert, in
            // the same transaction, so the totals include the new movement instead of being
            // incremented by hand.
            cashSessionDao.update(
                session.copy(
                    credit = cashSessionDao.creditTotal(session.id),
                    debit = cashSessionDao.debitTotal(session.id),
                    needsSync = true,
                ),
            )
        }
    }

    /**
     * Returns null without writing anything when no session is open. Otherwise the sales and
     * movement totals are read at close time and stored on the session row with the counted bills
     * and coins, and the row is flagged needsSync.
     */
    suspend fun closeSession(count: CashCount, comments: String?): CashSession? = db.withTransaction {
        val session = cashSessionDao.getCurrent() ?: return@withTransaction null
        val totalSales = saleDao.sessionTotalOnce(session.id)
        val cashSales = saleDao.sessionCashOnce(session.id)
        val ordersPaid = saleDao.sessionCountOnce(session.id).toInt()
        val credit = cashSessionDao.creditTotal(session.id)
        val debit = cashSessionDao.debitTotal(session.id)
        // count holds the number of each bill and coin, from 10,000 down to 5, and these numbers
        // are copied as they are. A blank comment is stored as null.
        val closed = session.copy(
            closedAt = System.currentTimeMillis(),
            isOpen = false,
            totalSales = totalSales,
            cashSales = cashSales,
            ordersPaid = ordersPaid,
            credit = credit,
            debit = debit,
            bills10000 = count.bills10000,
            bills5000 = count.bills5000,
            bills2000 = count.bills2000,
            bills1000 = count.bills1000,
            coins500 = count.coins500,
            coins200 = count.coins200,
            coins100 = count.coins100,
            coins50 = count.coins50,
            coins25 = count.coins25,
            coins10 = count.coins10,
            coins5 = count.coins5,
            comments = comments?.trim()?.takeIf { it.isNotBlank() },
            needsSync = true,
        )
        cashSessionDao.update(closed)
        return@withTransaction closed
    }

    /**
     * Builds a reference from the prefix, today's date as yyMMdd and the sequence padded to four
     * digits: prefix BC with seq 7 gives BC-, the six date digits, then -0007. padStart never
     * truncates, so seq 12345 keeps all five digits. The date comes from the device clock and
     * default time zone at the time of the call.
     */
    private fun docRef(prefix: String, seq: Int): String {
        val date = SimpleDateFormat("yyMMdd", Locale.FRANCE).format(Date())
        return "$prefix-$date-${seq.toString().padStart(4, '0')}"
    }

    // ---- Bons de commande ----

    /** Crée un bon de commande "brouillon" à partir d'une liste de lignes (quantités commandées).
     *  N'a PAS d'effet sur le stock : il ne s'incrémentera que lors du Bon de Livraison. */
    suspend fun createPurchaseOrder(
        supplierUuid: String?, supplierName: String?, note: String?,
        expectedAt: Long?, lines: List<DocLine>
    ): Long {
        // The sequence is the current row count plus one, so it depends on how many orders exist
        // when this runs.
        val ref = docRef("BC", purchaseOrderDao.count().toInt() + 1)
        // A new order starts as "brouillon". The total and the items are both derived from the
        // same DocLine list, so they match when saved.
        return purchaseOrderDao.insert(PurchaseOrder(
            uuid = UUID.randomUUID().toString(), reference = ref,
            supplierUuid = supplierUuid, supplierName = supplierName,
            status = "brouillon", note = note,
            expectedAt = expectedAt, totalFcfa = DocLine.total(lines),
            itemsJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Met à jour un bon de commande existant (champs + lignes). */
    suspend fun updatePurchaseOrder(
        order: PurchaseOrder,
        supplierUuid: String?, supplierName: String?, note: String?,
        expectedAt: Long?, lines: List<DocLine>
    ) {
        // Status and reference are kept from the order passed in; only these fields and the
        // derived total and items change.
        purchaseOrderDao.update(order.copy(
            supplierUuid = supplierUuid, supplierName = supplierName,
            note = note, expectedAt = expectedAt,
            totalFcfa = DocLine.total(lines), itemsJson = DocLine.toJson(lines),
            synced = true
        ))
    }

    /** Change le statut d'un bon de commande. */
    suspend fun setPurchaseOrderStatus(order: PurchaseOrder, status: String) {
        purchaseOrderDao.update(order.copy(status = status, synced = true))
    }

    suspend fun deletePurchaseOrder(id: Long) {
        purchaseOrderDao.deleteById(id)
    }

    // ---- Bons de livraison ----

    /** Crée un bon de livraison SANS toucher au stock : il restera "en_attente"
     *  (quantités non recomptées) tant qu'il n'est pas explicitement validé.
     *  Les quantités reçues ne deviennent exploitables qu'après validation. */
    suspend fun createDeliveryNote(
        supplierUuid: String?, supplierName: String?,
        dateMillis: Long, lines: List<DocLine>
    ): Long {
        // Uses the same numbering rule as purchase orders, with the prefix BL and the
        // delivery-note count.
        val ref = docRef("BL", deliveryNoteDao.count().toInt() + 1)
        return deliveryNoteDao.insert(DeliveryNote(
            uuid = UUID.randomUUID().toString(), reference = ref,
            supplierUuid = supplierUuid, supplierName = supplierName,
            status = "en_attente",
            dateMillis = dateMillis, totalFcfa = DocLine.total(lines),
            itemsJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Met à jour un bon de livraison existant (champs + lignes). Ne modifie JAMAIS
     *  le stock : les quantités ne seront recomptées qu'à la validation. */
    suspend fun updateDeliveryNote(
        note: DeliveryNote,
        supplierUuid: String?, supplierName: String?,
        dateMillis: Long, lines: List<DocLine>
    ) {
        // Status is kept from the note passed in, so a note that is already validated stays
        // "valide".
        deliveryNoteDao.update(note.copy(
            supplierUuid = supplierUuid, supplierName = supplierName,
            dateMillis = dateMillis, totalFcfa = DocLine.total(lines),
            itemsJson = DocLine.toJson(lines), synced = true
        ))
    }

    /** Valide un bon de livraison : incrémente les stocks (quantités vérifiées/comptées)
     *  ET passe le BL en "valide". Idempotent : un BL déjà validé n'agit pas deux fois. */
    suspend fun validateDeliveryNote(note: DeliveryNote) {
        // The check reads the status of the object passed in, not of the row stored in the
        // database.
        if (note.status == "valide") return
        // Each line needs a productUuid that matches a local product; any other line is skipped
        // without error.
        note.lines.forEach { line ->
            val uuid = line.productUuid ?: return@forEach
            val product = productDao.getByUuid(uuid) ?: return@forEach
            // If quantity is fractional, toInt drops the fraction, so 2.7 adds 2. A delta of 0
            // writes nothing, and a negative one lowers the stock.
            val delta = line.quantity.toInt()
            if (delta != 0) {
                // The product is rewritten from the row read just above, with only stock and
                // synced changed.
                productDao.update(product.copy(stockQty = product.stockQty + delta, synced = true))
            }
        }
        // The status changes only after the whole stock loop has run.
        deliveryNoteDao.update(note.copy(status = "valide", synced = true))
    }

    /** Change le statut d'un bon de livraison SANS toucher au stock.
     *  Pour valider et incrémenter le stock, utiliser validateDeliveryNote. */
    suspend fun setDeliveryNoteStatus(note: DeliveryNote, status: String) {
        deliveryNoteDao.update(note.copy(status = status, synced = true))
    }

    suspend fun deleteDeliveryNote(id: Long) {
        deliveryNoteDao.deleteById(id)
    }

    // ---------- Synchro cloud ----------

    /**
     * Envoie au cloud chaque ligne locale en attente, table par table (les tables référencées
     * d'abord, pour que les lignes qui les citent portent déjà leur uuid), puis enregistre les uuid
     * rendus par le serveur et marque les lignes comme synchronisées.
     */
    suspend fun pushToCloud(token: String): SyncResult = withContext(Dispatchers.IO) {
        // One syncPush per table that has pending rows; the answer maps each local_id to its uuid.
        suspend fun <T> push(table: String, rows: List<T>, id: (T) -> Long, json: suspend (T) -> JSONObject,
                             setUuid: suspend (Long, String) -> Unit, clean: suspend (Long) -> Unit): Int {
            // A table with no pending rows makes no network call and counts 0.
            if (rows.isEmpty()) return 0
            val payload = JSONArray()
            // local_id lets each entry in the server's answer point back to its local row.
            rows.forEach { payload.put(json(it).put("local_id", id(it))) }
            // An answer with no array for this table counts as empty: nothing is marked, so the
            // rows stay pending for the next push. An exception from syncPush ends pushToCloud,
            // and tables acknowledged before it stay marked.
            val acks = CloudApi.syncPush(token, JSONObject().put(table, payload)).optJSONArray(table) ?: JSONArray()
            for (i in 0 until acks.length()) {
                val ack = acks.getJSONObject(i)
                // Acks without a local_id are skipped. A missing uuid keeps the local one, but the
                // row is still marked clean.
                val localId = ack.longOrNull("local_id") ?: continue
                ack.stringOrNull("uuid")?.let { setUuid(localId, it) }
                clean(localId)
            }
            // Returns how many rows were sent, not how many were acknowledged.
            return rows.size
        }
        // Products, clients, suppliers, sessions, servers and zones go first, so their server
        // uuids are stored before sales, open orders and promotions look them up.
        val products = push("products", productDao.dirtyOnce(), { it.id }, { p ->
            JSONObject().put("uuid", p.uuid).put("name", p.name).put("price", p.priceFcfa).put("stock", p.stockQty)
                .put("track_stock", p.trackStock).put("category", p.category).put("type", p.type).put("barcode", p.barcode)
                .put("unit", p.unit).put("description", p.description).put("active", p.active)
        }, productDao::setUuid, productDao::markClean)
        val clients = push("clients", clientDao.dirtyOnce(), { it.id }, { c ->
            JSONObject().put("uuid", c.uuid).put("name", c.name).put("phone", c.phone).put("note", c.note)
                .put("balance", c.balanceFcfa).put("points", c.loyaltyPoints).put("total_spent", c.totalSpentFcfa)
        }, clientDao::setUuid, clientDao::markClean)
        val suppliers = push("suppliers", supplierDao.dirtyOnce(), { it.id }, { s ->
            JSONObject().put("uuid", s.uuid).put("name", s.name).put("phone", s.phone).put("note", s.note)
        }, supplierDao::setUuid, supplierDao::markClean)
        val sessions = push("cash_sessions", cashSessionDao.dirtyOnce(), { it.id }, { s ->
            JSONObject().put("uuid", s.uuid).put("opened_at", s.openedAt).put("closed_at", s.closedAt)
                .put("opening_fund", s.openingFund).put("total_sales", s.totalSales).put("cash_sales", s.cashSales)
                .put("credit", s.credit).put("debit", s.debit).put("counted_total", s.countedTotal).put("comments", s.comments)
        }, cashSessionDao::setUuid, cashSessionDao::markClean)
        val servers = push("servers", serverDao.dirtyOnce(), { it.id }, { s ->
            JSONObject().put("uuid", s.uuid).put("name", s.name).put("active", s.active)
        }, serverDao::setUuid, serverDao::markClean)
        push("zones", zoneDao.dirtyOnce(), { it.id }, { z ->
            JSONObject().put("uuid", z.uuid).put("name", z.name).put("active", z.active)
        }, zoneDao::setUuid, zoneDao::markClean)
        // client_uuid, session_uuid and product_uuid are read from the local rows at this point,
        // so a sale whose client was pushed above carries the uuid just returned. Sales are marked
        // with markSynced, not markClean.
        val sales = push("sales", saleDao.unsyncedWithLines(), { it.sale.id }, { (s, lines) ->
            JSONObject().put("uuid", s.uuid).put("timestamp", s.timestamp).put("total", s.totalFcfa)
                .put("discount", s.discountFcfa).put("paid", s.paidFcfa).put("change", s.changeFcfa)
                .put("payment_method", s.paymentMethod).put("client_name", s.clientName).put("type", s.type)
                .put("client_uuid", s.clientId?.let { clientDao.getById(it)?.uuid })
                .put("session_uuid", s.sessionId?.let { cashSessionDao.uuidOf(it) })
                .put("lines", JSONArray(lines.map { l ->
                    JSONObject().put("product_uuid", l.productId?.let { productDao.uuidOf(it) }).put("name", l.productName)
                        .put("unit_price", l.unitPriceFcfa).put("quantity", l.quantity).put("total", l.lineTotalFcfa)
                }))
        }, saleDao::setUuid, saleDao::markSynced)
        // Lines are nested in the order, each with its product uuid and kitchen status.
        val openOrders = push("open_orders", openOrderDao.dirtyWithLinesOnce(), { it.order.id }, { (o, lines) ->
            JSONObject().put("uuid", o.uuid).put("reference", o.reference).put("client_name", o.clientName)
                .put("total", o.totalFcfa).put("paid", o.amountPaidFcfa).put("due_date", o.dueDate).put("deposit", o.depositFcfa)
                .put("job_status", o.jobStatus).put("server_uuid", o.serverUuid).put("server_name", o.serverName)
                .put("table", o.tableLabel).put("zone_uuid", o.zoneUuid).put("zone_name", o.zoneName).put("closed", o.closed)
                .put("lines", JSONArray(lines.map { l ->
                    JSONObject().put("product_uuid", l.productId?.let { productDao.uuidOf(it) }).put("name", l.productName)
                        .put("unit_price", l.unitPriceFcfa).put("quantity", l.quantity).put("total", l.lineTotalFcfa)
                        .put("kitchen_status", l.kitchenStatus)
                }))
        }, openOrderDao::setUuid, openOrderDao::markClean)
        val promotions = push("promotions", promotionDao.dirtyOnce(), { it.id }, { p ->
            JSONObject().put("uuid", p.uuid).put("name", p.name).put("type", p.type)
                .put("product_uuid", p.productId?.let { productDao.uuidOf(it) }).put("required_quantity", p.requiredQuantity)
                .put("promotional_price", p.promotionalPrice).put("discount_percent", p.discountPercent)
                .put("free_product_uuid", p.freeProductId?.let { productDao.uuidOf(it) }).put("free_quantity", p.freeQuantity)
                .put("active", p.active).put("starts_at", p.startsAt).put("ends_at", p.endsAt)
                .put("is_percent", p.isPercent).put("value", p.value)
        }, promotionDao::setUuid, promotionDao::markClean)
        // Invoices are pushed after sales and carry sale_uuid.
        val invoices = push("invoices", invoiceDao.dirtyToSync(), { it.id }, { i ->
            JSONObject().put("uuid", i.uuid).put("number", i.number).put("client_name", i.clientName).put("date", i.dateMillis)
                .put("total", i.totalFcfa).put("discount", i.discountFcfa).put("payment_method", i.paymentMethod)
                .put("sale_uuid", i.saleUuid)
        }, invoiceDao::setUuid, invoiceDao::markClean)
        // Happy hours are matched by happyHour.id, and their adjustments are nested by value, with
        // no ids of their own.
        push("happy_hours", happyHourDao.dirtyOnce(), { it.happyHour.id }, { (h, adjustments) ->
            JSONObject().put("uuid", h.uuid).put("name", h.name).put("active", h.active)
                .put("adjustments", JSONArray(adjustments.map { a ->
                    JSONObject().put("category", a.category).put("type", a.type).put("mode", a.mode).put("value", a.value)
                }))
        }, happyHourDao::setUuid, happyHourDao::markClean)
        // itemsJson is parsed back into an array; text that is not a JSON array throws
        // JSONException and ends the push.
        push("purchase_orders", purchaseOrderDao.dirtyOnce(), { it.id }, { o ->
            JSONObject().put("uuid", o.uuid).put("reference", o.reference).put("supplier_uuid", o.supplierUuid)
                .put("supplier_name", o.supplierName).put("status", o.status).put("note", o.note).put("ordered_at", o.orderedAt)
                .put("expected_at", o.expectedAt).put("total", o.totalFcfa).put("items", JSONArray(o.itemsJson))
        }, purchaseOrderDao::setUuid, purchaseOrderDao::markClean)
        push("delivery_notes", deliveryNoteDao.dirtyOnce(), { it.id }, { n ->
            JSONObject().put("uuid", n.uuid).put("reference", n.reference).put("supplier_uuid", n.supplierUuid)
                .put("supplier_name", n.supplierName).put("status", n.status).put("date", n.dateMillis)
                .put("total", n.totalFcfa).put("items", JSONArray(n.itemsJson))
        }, deliveryNoteDao::setUuid, deliveryNoteDao::markClean)
        // Counts cover nine tables: zones, happy hours, purchase orders and delivery notes are
        // pushed but not counted.
        SyncResult(products, clients, sales, suppliers, openOrders, promotions, invoices, sessions, servers)
    }

    /**
     * Tire du cloud les lignes changées depuis [since] (de tout appareil du même établissement) :
     * ajoute ou met à jour par uuid, applique les suppressions, et rend l'heure du serveur, le
     * curseur du prochain pull.
     */
    suspend fun pullFromCloud(token: String, since: Long): PullResult = withContext(Dispatchers.IO) {
        // The network call runs before the transaction, so the database is not held while the call
        // waits.
        val res = CloudApi.syncPull(token, since)
        // A table absent from the answer reads as an empty list.
        fun rows(table: String) = res.objects(table)
        // Rows written from a pull start clean: syncedAt = updatedAt (or not dirty).
        val now = System.currentTimeMillis()
        var products = 0; var clients = 0; var suppliers = 0; var sales = 0
        var openOrders = 0; var promotions = 0; var invoices = 0; var deleted = 0
        // All writes run in one transaction: a failure on any row rolls back the whole pull, and
        // no new server time is returned.
        db.withTransaction {
            for (o in rows("products")) {
                // Rows without a uuid are skipped in every table below, because the uuid is the
                // matching key.
                val uuid = o.stringOrNull("uuid") ?: continue
                // optString gives "" and optLong and optInt give 0 when a field is absent.
                val name = o.optString("name"); val price = o.optLong("price"); val stock = o.optInt("stock")
                // A known uuid goes through applyPull, which updates only the fields it takes. An
                // unknown one is fully inserted, with defaults such as type "article" and unit
                // "piece".
                if (productDao.getByUuid(uuid) != null) {
                    productDao.applyPull(uuid, name, price, stock, o.optString("category"), o.optString("type", "article"),
                        o.optString("barcode"), o.optString("unit", "piece"), o.optString("description"))
                } else {
                    productDao.insert(Product(name = name, priceFcfa = price, stockQty = stock, trackStock = o.optBoolean("track_stock", true),
                        category = o.stringOrNull("category"), type = o.optString("type", "article"), barcode = o.stringOrNull("barcode"),
                        unit = o.optString("unit", "piece"), description = o.stringOrNull("description"), uuid = uuid,
                        active = o.optBoolean("active", true), syncedAt = now).apply { updatedAt = now })
                }
                // Counts both updates and inserts.
                products++
            }
            for (o in rows("clients")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                // A missing balance reads as 0 and overwrites the local one on update.
                val name = o.optString("name"); val balance = o.optLong("balance")
                if (clientDao.getByUuid(uuid) != null) {
                    clientDao.applyPull(uuid, name, o.optString("phone"), o.optString("note"), balance)
                } else {
                    // A new client keeps the remote points and total spent and is stored with
                    // dirty false.
                    clientDao.insert(Client(name = name, phone = o.stringOrNull("phone"), note = o.stringOrNull("note"), balanceFcfa = balance,
                        loyaltyPoints = o.optLong("points"), totalSpentFcfa = o.optLong("total_spent"), uuid = uuid,
                        dirty = false, syncedAt = now).apply { updatedAt = now })
                }
                clients++
            }
            for (o in rows("suppliers")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                // Suppliers are matched by uuid in the same way, and a new one is stored with
                // dirty false.
                if (supplierDao.getByUuid(uuid) != null) {
                    supplierDao.applyPull(uuid, o.optString("name"), o.optString("phone"), o.optString("note"))
                } else {
                    supplierDao.insert(Supplier(name = o.optString("name"), phone = o.stringOrNull("phone"), note = o.stringOrNull("note"), uuid = uuid, dirty = false))
                }
                suppliers++
            }
            // Servers and zones are applied but not counted.
            for (o in rows("servers")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                if (serverDao.getByUuid(uuid) != null) serverDao.applyPull(uuid, o.optString("name"), o.optBoolean("active", true))
                else serverDao.insert(Server(name = o.optString("name"), uuid = uuid, active = o.optBoolean("active", true), pendingSync = false, syncedAt = now).apply { updatedAt = now })
            }
            for (o in rows("zones")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                if (zoneDao.getByUuid(uuid) != null) zoneDao.applyPull(uuid, o.optString("name"), o.optBoolean("active", true))
                else zoneDao.insert(Zone(name = o.optString("name"), active = o.optBoolean("active", true), uuid = uuid, dirty = false))
            }
            // Sales are never edited once recorded: one already here is left as it is.
            for (o in rows("sales")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                // A sale that is already here is skipped and not counted.
                if (saleDao.getByUuid(uuid) != null) continue
                // client_uuid resolves to the local client id, and an unknown uuid leaves clientId
                // null. Pulled sales are stored with synced = true, and payment method and type
                // default to "CASH" and "SALE".
                val saleId = saleDao.insertSale(Sale(uuid = uuid, timestamp = o.optLong("timestamp", now), totalFcfa = o.optLong("total"),
                    discountFcfa = o.optLong("discount"), paidFcfa = o.optLong("paid"), changeFcfa = o.optLong("change"),
                    paymentMethod = o.optString("payment_method", "CASH"), clientName = o.stringOrNull("client_name"),
                    clientId = o.stringOrNull("client_uuid")?.let { clientDao.getByUuid(it)?.id }, type = o.optString("type", "SALE"), synced = true))
                // Each line's product_uuid maps to a local product id, or to null when no local
                // product matches.
                saleDao.insertLines(o.objects("lines").map { l ->
                    SaleLine(saleId = saleId, productId = l.stringOrNull("product_uuid")?.let { productDao.getByUuid(it)?.id },
                        productName = l.optString("name"), unitPriceFcfa = l.optLong("unit_price"), quantity = l.optInt("quantity"),
                        lineTotalFcfa = l.optLong("total"))
                })
                sales++
            }
            // An open order is replaced whole, lines included.
            for (o in rows("open_orders")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                // insertOrder gets the existing local id, or 0 for an order that is new.
                val existing = openOrderDao.getByUuid(uuid)
                // clientId comes from the local row, because the payload carries only client_name;
                // a new order gets no client id.
                val orderId = openOrderDao.insertOrder(OpenOrder(id = existing?.id ?: 0, uuid = uuid, reference = o.stringOrNull("reference"),
                    clientId = existing?.clientId, clientName = o.stringOrNull("client_name"), totalFcfa = o.optLong("total"),
                    amountPaidFcfa = o.optLong("paid"), dueDate = o.longOrNull("due_date"), depositFcfa = o.optLong("deposit"),
                    jobStatus = o.stringOrNull("job_status"), serverUuid = o.stringOrNull("server_uuid"), serverName = o.stringOrNull("server_name"),
                    tableLabel = o.stringOrNull("table"), zoneUuid = o.stringOrNull("zone_uuid"), zoneName = o.stringOrNull("zone_name"),
                    closed = o.optBoolean("closed"), dirty = false, syncedAt = now).apply { updatedAt = now })
                // The old lines are deleted before the pulled ones go in, so lines removed on
                // another device also disappear here.
                openOrderDao.deleteLinesFor(orderId)
                openOrderDao.insertLines(o.objects("lines").map { l ->
                    OpenOrderLine(orderId = orderId, productId = l.stringOrNull("product_uuid")?.let { productDao.getByUuid(it)?.id },
                        productName = l.optString("name"), unitPriceFcfa = l.optLong("unit_price"), quantity = l.optInt("quantity"),
                        lineTotalFcfa = l.optLong("total"), kitchenStatus = l.stringOrNull("kitchen_status"))
                })
                openOrders++
            }
            for (o in rows("promotions")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                val existing = promotionDao.getByUuid(uuid)
                // Missing numeric fields stay null through intOrNull and longOrNull instead of
                // becoming 0. type defaults to "qty_discount" and isPercent to true.
                val promotion = Promotion(id = existing?.id ?: 0, name = o.optString("name"), type = o.optString("type", "qty_discount"),
                    productId = o.stringOrNull("product_uuid")?.let { productDao.getByUuid(it)?.id }, requiredQuantity = o.intOrNull("required_quantity"),
                    promotionalPrice = o.longOrNull("promotional_price"), discountPercent = o.intOrNull("discount_percent"),
                    freeProductId = o.stringOrNull("free_product_uuid")?.let { productDao.getByUuid(it)?.id }, freeQuantity = o.intOrNull("free_quantity"),
                    active = o.optBoolean("active", true), startsAt = o.longOrNull("starts_at"), endsAt = o.longOrNull("ends_at"),
                    uuid = uuid, dirty = false, isPercent = o.optBoolean("is_percent", true), value = o.optLong("value"),
                    syncedAt = now).apply { updatedAt = now }
                // The existing id picks update over insert, so a promotion is never added twice
                // for one uuid.
                if (existing != null) promotionDao.update(promotion) else promotionDao.insert(promotion)
                promotions++
            }
            for (o in rows("invoices")) {
                val uuid = o.stringOrNull("uuid") ?: continue
                // Invoices already present are skipped and not counted, like sales.
                if (invoiceDao.getByUuid(uuid) != null) continue
                invoiceDao.insertInvoice(Invoice(number = o.optLong("number"), clientName = o.stringOrNull("client_name"),
                    dateMillis = o.optLong("date", now), totalFcfa = o.optLong("total"), discountFcfa = o.optLong("discount"),
                    paymentMethod = o.stringOrNull("payment_method"), saleUuid = o.stringOrNull("sale_uuid"), uuid = uuid, syncedAt = now)
                    .apply { updatedAt = now })
                invoices++
            }
            // Each deletion names a table and a uuid. Unknown tables are skipped and not counted,
            // but a uuid with no local row still counts.
            for (d in rows("deleted")) {
                val uuid = d.stringOrNull("uuid") ?: continue
                when (d.optString("table")) {
                    "products" -> productDao.deleteByUuid(uuid)
                    "clients" -> clientDao.deleteByUuid(uuid)
                    "suppliers" -> supplierDao.deleteByUuid(uuid)
                    "promotions" -> promotionDao.deleteByUuid(uuid)
                    "invoices" -> invoiceDao.deleteByUuid(uuid)
                    "open_orders" -> openOrderDao.deleteByUuid(uuid)
                    "purchase_orders" -> purchaseOrderDao.deleteByUuid(uuid)
                    "delivery_notes" -> deliveryNoteDao.deleteByUuid(uuid)
                    else -> continue
                }
                deleted++
            }
        }
        // When the answer has no server_time, since is returned unchanged, so the next pull asks
        // for the same window again.
        PullResult(products, clients, sales, suppliers, openOrders, promotions, invoices, deleted, res.longOrNull("server_time") ?: since)
    }

    /**
     * Counts from one pull; serverTime is the value to pass as since next time.
     */
    data class PullResult(
        val products: Int,
        val clients: Int,
        val sales: Int,
        val suppliers: Int,
        val openOrders: Int,
        val promotions: Int,
        val invoices: Int,
        val deleted: Int,
        val serverTime: Long
    )

    /**
     * Counts of rows sent per table; sessions and servers default to 0.
     */
    data class SyncResult(
        val products: Int,
        val clients: Int,
        val sales: Int,
        val suppliers: Int,
        val openOrders: Int,
        val promotions: Int,
        val invoices: Int,
        val sessions: Int = 0,
        val servers: Int = 0
    )
}

/** Saisie rapide d'une ligne du panier (sélection produit). */
data class DetailInput(
    val quantity: Long,
    val unitPrice: Long?,
    val itemName: String?,
    val width: Int,
    val length: Int,
    val nbBands: Int,
    val remiseAmount: Long,
)

/** Paramètres d'édition d'une ligne existante (fiche de commande). */
data class DetailEditInput(
    val quantity: Long,
    val unitPrice: Long,
    val itemName: String,
    val width: Int,
    val length: Int,
    val nbBands: Int,
    val remiseAmount: Long,
)

/**
 * Unlike DetailInput, it names the item by uuid and reference, and its width and length may be
 * null.
 */
data class CartDetailInput(
    val itemUuid: String,
    val itemName: String,
    val itemReference: String,
    val quantity: Long,
    val unitPrice: Long,
    val remiseAmount: Long,
    val width: Int?,
    val length: Int?,
    val nbBands: Int,
)

/** Résultat d'un encaissement : aperçu du ticket et monnaie à rendre. */
data class PaymentResult(val saleUuid: String, val ticketText: String, val changeDue: Long)

// Reads a string value, treating JSON null and blank strings as absent.
private fun JSONObject.stringOrNull(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

/**
 * Returns null when the key is absent or JSON null; otherwise optInt, which gives 0 for a value
 * that cannot be read as a number.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else optInt(key)

/**
 * Follows the same rule as intOrNull but reads a Long, as used for due dates, prices and
 * server_time.
 */
private fun JSONObject.longOrNull(key: String): Long? =
    if (isNull(key)) null else optLong(key)

/** The objects of an array (the rows of a pulled table, a row's lines), empty when absent. */
private fun JSONObject.objects(key: String): List<JSONObject> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
