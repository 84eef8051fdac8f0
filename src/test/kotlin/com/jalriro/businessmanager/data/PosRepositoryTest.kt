package com.jalriro.businessmanager.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The repository on the real Room database file, built as HbmApp builds it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PosRepositoryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = with(AppDatabase) {
        Room.databaseBuilder(app, AppDatabase::class.java, "hbm.db")
            .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26, MIGRATION_26_27, MIGRATION_27_28, MIGRATION_28_29)
            .fallbackToDestructiveMigration()
            .build()
    }
    private val repo = PosRepository(db, SettingsStore(app))

    @After fun close() = db.close()

    private suspend fun product(name: String, price: Long, stock: Int, track: Boolean = true, uuid: String? = null) =
        repo.getProduct(repo.saveProduct(Product(name = name, priceFcfa = price, stockQty = stock, trackStock = track, uuid = uuid)))!!

    @Test
    fun saleStoresLinesAndPaymentsLowersTrackedStockAndPutsTheUnpaidPartOnTheClient() = runBlocking {
        val water = product("Eau", 1000, 5)
        val service = product("Coupe", 500, 0, track = false)
        val client = repo.saveClientInfo(0, "Awa", null, null)
        val saleId = repo.recordSale(
            cart = listOf(CartLine(water, 2), CartLine(service, 1)),
            payments = listOf(PaymentInput("especes", 1000), PaymentInput("mobile", 0)),
            clientId = client, clientName = "Awa", creditFcfa = 1500,
        )
        val sale = repo.salesWithLines.first().single()
        assertEquals(saleId, sale.sale.id)
        assertEquals(2500L, sale.sale.totalFcfa)
        assertEquals(setOf(2000L, 500L), sale.lines.map { it.lineTotalFcfa }.toSet())
        assertEquals(listOf("especes" to 1000L), db.saleDao().paymentsForSale(saleId).map { it.method to it.amountFcfa })
        assertEquals(3, repo.getProduct(water.id)!!.stockQty)
        assertEquals(0, repo.getProduct(service.id)!!.stockQty)
        val c = repo.clients.first().single()
        assertEquals(1500L, c.balanceFcfa)
        assertEquals(25L, c.loyaltyPoints)
        assertEquals(2500L, c.totalSpentFcfa)
        repo.repayCredit(client, 500)
        assertEquals(1000L, repo.clients.first().single().balanceFcfa)
    }

    @Test
    fun cashSessionOpensOnceTakesMovementsAndClosesWithItsTotals() = runBlocking {
        val id = repo.openSession(5000)
        assertEquals(id, repo.openSession(9999))
        repo.addCashMovement(isCredit = true, amount = 2000, reason = "Apport")
        repo.addCashMovement(isCredit = false, amount = 500, reason = " ")
        repo.recordSale(listOf(CartLine(product("Pain", 300, 10), 5)), listOf(PaymentInput("especes", 1500)))
        val open = repo.currentSession.first()!!
        assertEquals(listOf(false to null, true to "Apport"), open.movements.sortedBy { it.isCredit }.map { it.isCredit to it.reason })
        assertEquals(1500L, repo.sessionTotal(id).first())
        assertEquals(1, repo.sessionSales(id).first().size)

        val closed = repo.closeSession(CashCount(bills5000 = 1, bills1000 = 3), "RAS")!!
        assertEquals(1500L, closed.totalSales)
        assertEquals(1, closed.ordersPaid)
        assertEquals(2000L to 500L, closed.credit to closed.debit)
        assertEquals(8000L, closed.countedTotal)
        assertNull(repo.currentSession.first())
        assertEquals(closed, repo.sessions.first().single())
        repo.addCashMovement(isCredit = true, amount = 100, reason = null)
        assertNull(repo.closeSession(CashCount(), null))
    }

    @Test
    fun openOrderIsSavedReplacedThenPaidIntoASale() = runBlocking {
        val beer = product("Bière", 1000, 10)
        val client = repo.saveClientInfo(0, "Kofi", "0700", null)
        val id = repo.saveOpenOrder(0, listOf(CartLine(beer, 1)), client, "Kofi", tableLabel = "T4", jobStatus = "en_cours")
        repo.saveOpenOrder(id, listOf(CartLine(beer, 3)), client, "Kofi", tableLabel = "T5", jobStatus = "pret")
        val order = repo.openOrders.first().single()
        assertEquals(3000L, order.order.totalFcfa)
        assertEquals("T5" to "pret", order.order.tableLabel to order.order.jobStatus)
        assertEquals(listOf(3), order.lines.map { it.quantity })

        repo.payOpenOrder(id, 2000)
        assertTrue(repo.openOrders.first().isEmpty())
        val sale = repo.salesWithLines.first().single()
        assertEquals(order.order.uuid, sale.sale.openOrderId)
        assertTrue(sale.sale.isFinalPayment)
        assertEquals(listOf(3000L), sale.lines.map { it.lineTotalFcfa })
        assertEquals(7, repo.getProduct(beer.id)!!.stockQty)
        assertEquals(1000L, repo.clients.first().single().balanceFcfa)
    }

    @Test
    fun deliveryNoteAddsStockOnlyWhenValidatedAndOnlyOnce() = runBlocking {
        val rice = product("Riz", 800, 2, uuid = "p-riz")
        val id = repo.createDeliveryNote(null, "Grossiste", 0L,
            listOf(DocLine("Riz", 3.7, productUuid = "p-riz"), DocLine("Sacs", 2.0)))
        val note = repo.deliveryNote(id).first()!!
        assertEquals(DeliveryNote.STATUS_EN_ATTENTE, note.status)
        assertEquals(2, repo.getProduct(rice.id)!!.stockQty)
        repo.validateDeliveryNote(note)
        val validated = repo.deliveryNote(id).first()!!
        assertEquals(DeliveryNote.STATUS_VALIDE, validated.status)
        assertEquals(5, repo.getProduct(rice.id)!!.stockQty)
        repo.validateDeliveryNote(validated)
        assertEquals(5, repo.getProduct(rice.id)!!.stockQty)
    }

    @Test
    fun pendingCountFollowsWritesAndEditsAfterASync() = runBlocking {
        assertEquals(0, repo.pendingCount.first())
        val p = product("Eau", 1000, 5)
        repo.saveSupplierInfo(0, "Grossiste", null, null)
        repo.saveServer(0, "Ali")
        assertEquals(3, repo.pendingCount.first())
        repo.recordSale(listOf(CartLine(p, 1)), listOf(PaymentInput("especes", 1000)))
        assertEquals(4, repo.pendingCount.first())
        db.productDao().markClean(p.id)
        assertEquals(3, repo.pendingCount.first())
        Thread.sleep(5)
        repo.saveProduct(repo.getProduct(p.id)!!.copy(priceFcfa = 1200))
        assertEquals(4, repo.pendingCount.first())
        // A client changed in the same second as its sync is pending again.
        val awa = repo.saveClientInfo(0, "Awa", null, null)
        db.clientDao().markClean(awa)
        Thread.sleep(5)
        repo.repayCredit(awa, 500)
        assertEquals(listOf(awa), db.clientDao().dirtyOnce().map { it.id })
    }

    @Test
    fun csvImportCreatesUpdatesAndSkipsRowsThenExportsThem() = runBlocking {
        val csv = "\uFEFFNom,Prix,Stock\r\nEau,1000,5\r\n,300,1\r\n\r\neau,1200,\r\n"
        assertEquals(ImportResult(created = 1, updated = 1, skipped = 1), repo.importCsv("products", csv))
        assertEquals("nom;type;categorie;prix;stock;code_barres;unite\neau;article;;1200;5;;piece\n", repo.exportCsv("products"))
        val clients = "nom;telephone;solde\nAwa;0700;2500\nAwa B;0700;\n"
        assertEquals(ImportResult(created = 1, updated = 1), repo.importCsv("clients", clients))
        assertEquals("Awa B" to 2500L, repo.clients.first().single().let { it.name to it.balanceFcfa })
    }

    @Test
    fun closingAShoppingListDebitsTheOpenCashSession() = runBlocking {
        val list = repo.createShoppingList("  ")
        assertFalse(repo.closeShoppingList(list, "Liste", 3000))
        assertTrue(repo.shoppingList(list).first()!!.list.closed)
        repo.openSession(0)
        assertTrue(repo.closeShoppingList(repo.createShoppingList("Marché"), "Marché", 3000))
        assertEquals(3000L, repo.closeSession(CashCount(), null)!!.debit)
    }
}
