/*
 * Drives the cash session, product, client and supplier view models that appViewModelFactory
 * builds on the app's own repository, and checks the values their state flows settle on. vm() asks
 * one ViewModelStore per test instance, and every check reads a StateFlow through await. await
 * keeps a collector attached and idles Robolectric's main looper until the predicate holds or five
 * seconds pass. Some rows are written straight through app.repository inside runBlocking, so the
 * tests also show the view models picking up writes made outside them. Each await waits for the
 * effect of the calls before it, so the order of steps matters.
 */
package com.jalriro.businessmanager.ui

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.CashCount
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.caisse.CashSessionViewModel
import com.jalriro.businessmanager.ui.clients.ClientsViewModel
import com.jalriro.businessmanager.ui.products.ProductsViewModel
import com.jalriro.businessmanager.ui.suppliers.SuppliersViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Cash register, catalogue, clients and suppliers through the view models the app's factory builds on its real database. */
@RunWith(RobolectricTestRunner::class)
class CaisseCatalogueTest {
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    /**
     * Owns the view models for this test; vm() always asks this store, so asking twice for one
     * class returns the same instance.
     */
    private val store = ViewModelStore()

    /**
     * APPLICATION_KEY in the creation extras is how the factory reaches HbmApp.
     */
    private inline fun <reified T : ViewModel> vm(): T =
        ViewModelProvider(store, appViewModelFactory, MutableCreationExtras().apply { set(APPLICATION_KEY, app) })[T::class.java]

    /** Keeps the state flow collected and runs the main looper until [ok] holds. */
    private fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T {
        // The empty collector keeps a subscriber on the flow for the whole wait, and Unconfined
        // starts it at once on the test thread; finally cancels it even when the deadline check
        // throws.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { collect {} }
        try {
            val end = System.currentTimeMillis() + 5_000
            while (!ok(value)) {
                check(System.currentTimeMillis() < end) { "still $value" }
                // Queued main-looper work, where view model coroutines resume, runs only when
                // idled; the sleep leaves time for Room's own threads.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            return value
        } finally { job.cancel() }
    }

    @Test
    fun sessionOpensOnceTakesASaleAndMovementsAndClosesOnARecap() {
        val cash = vm<CashSessionViewModel>()
        // Starts from no open session, so the fund, movements and recap below all belong to the
        // session opened here.
        cash.current.await { it == null }
        // Made with no session open; the later wait for exactly two movements shows it is never
        // attached to the session.
        cash.addMovement(isCredit = true, amount = 1_000, reason = "sans session")
        cash.openSession(10_000)
        val id = cash.current.await { it != null }!!.session.id
        // A second open while one is running; the id and the 10 000 fund asserted below show it
        // changes nothing.
        cash.openSession(5_000)
        val water = runBlocking { app.repository.run { getProduct(saveProduct(Product(name = "Eau", priceFcfa = 3_000))) }!! }
        // A cash sale recorded past the cash view model, which sessionSales must still pick up.
        runBlocking { app.repository.recordSale(listOf(CartLine(water, 1)), listOf(PaymentInput("especes", 3_000))) }
        cash.addMovement(isCredit = true, amount = 2_000, reason = "Monnaie")
        cash.addMovement(isCredit = false, amount = 500, reason = "Glace")
        val open = cash.current.await { it!!.movements.size == 2 }!!
        assertEquals(id to 10_000L, open.session.id to open.session.openingFund)
        // Sorted because the order of the movements is not part of the check.
        assertEquals(listOf("Glace", "Monnaie"), open.movements.map { it.reason }.sortedBy { it })
        assertEquals(1, cash.sessionSales.await { it.isNotEmpty() }.size)

        // One 10 000 bill and two 2 000 bills count 14 000.
        cash.closeSession(CashCount(bills10000 = 1, bills2000 = 2), "Manque 500")
        val recap = cash.lastClosed.await { it != null }!!
        // 10 000 + 3 000 cash + 2 000 in - 500 out, against 14 000 counted.
        assertEquals(listOf(14_500L, 14_000L, -500L),
            listOf(recap.expectedCash, recap.countedTotal, recap.countedTotal - recap.expectedCash))
        assertEquals("Manque 500", recap.comments)
        cash.current.await { it == null }
        // Read without await, so dismissRecap must clear lastClosed at once.
        cash.dismissRecap()
        assertEquals(null, cash.lastClosed.value)
    }

    @Test
    fun productsAreCreatedEditedDeletedAndTypedPerShop() {
        val products = vm<ProductsViewModel>()
        products.products.await { it.isEmpty() }
        var saved = false
        // Name and description are padded; the checks below show save trims the name and turns a
        // blank description into null, then calls the callback.
        products.save(0, " Savon ", 500, 12, true, "Hygiène", " ", null, 0, barcode = "3017620", unit = "kg") { saved = true }
        val p = products.products.await { it.isNotEmpty() }.single()
        assertTrue(saved)
        assertEquals(listOf("Savon", "Hygiène", "3017620", "kg", null), listOf(p.name, p.category, p.barcode, p.unit, p.description))
        assertEquals(listOf("Hygiène"), products.categories.await { it.isNotEmpty() })
        // Same id with price 750 and every other field kept, so this is an update, not a second
        // product.
        products.save(p.id, p.name, 750, p.stockQty, p.trackStock, p.category, null, null, p.createdAt, p.type, p.barcode, p.unit)
        assertEquals(750L, products.products.await { it.single().priceFcfa != 500L }.single().priceFcfa)
        // Deletion is only checked by the list emptying.
        PosAppProductDeleter(products)(p)
        products.products.await { it.isEmpty() }

        // Retail products are the physical articles the form gives barcode, unit and stock.
        assertEquals(listOf(ProductTypes.TYPE_PHYSICAL), ProductTypes.available("retail"))
        assertEquals(listOf("boisson", "repas", "autre"), ProductTypes.available("restaurant"))
        assertEquals(ProductTypes.TYPE_SERVICE, ProductTypes.default("service"))
        assertEquals(" / kg", Units.priceSuffix("kg"))
        assertEquals(" / ml", Units.priceSuffix("ml"))
    }

    @Test
    fun clientsRepayTheirDebtAndContactsAreEditedAndDeleted() {
        val clients = vm<ClientsViewModel>()
        val suppliers = vm<SuppliersViewModel>()
        // The phone is trimmed to "0700" and the blank note becomes null.
        clients.save(0, "Awa", " 0700 ", " ")
        clients.save(0, "Kofi", null, "Voisin")
        val awa = clients.clients.await { it.size == 2 }.first { it.name == "Awa" }
        assertEquals("0700" to null, awa.phone to awa.note)
        // An empty phone on edit clears the stored one to null.
        clients.save(awa.id, "Awa D.", "", "Fidèle")
        clients.clients.await { l -> l.any { it.name == "Awa D." && it.phone == null && it.note == "Fidèle" } }

        val bread = runBlocking { app.repository.run { getProduct(saveProduct(Product(name = "Pain", priceFcfa = 2_000))) }!! }
        // 2 000 of bread, 500 paid in cash and 1 500 on credit, which becomes the client's
        // balance.
        runBlocking { app.repository.recordSale(listOf(CartLine(bread, 1)), listOf(PaymentInput("especes", 500)), clientId = awa.id, clientName = awa.name, creditFcfa = 1_500) }
        clients.clients.await { l -> l.first { it.id == awa.id }.balanceFcfa == 1_500L }
        // Zero and negative repayments change nothing: a -500 taken as-is would give 2 000, not
        // 900; only 600 lowers 1 500 to 900.
        clients.repayCredit(awa.id, 0)
        clients.repayCredit(awa.id, -500)
        clients.repayCredit(awa.id, 600)
        assertEquals(900L, clients.clients.await { l -> l.first { it.id == awa.id }.balanceFcfa != 1_500L }.first { it.id == awa.id }.balanceFcfa)
        clients.delete(clients.clients.value.first { it.name == "Kofi" })
        assertEquals(listOf("Awa D."), clients.clients.await { it.size == 1 }.map { it.name })

        suppliers.save(0, "Grossiste", "0800", null)
        suppliers.save(0, "Brasserie", null, null)
        val g = suppliers.suppliers.await { it.size == 2 }.first { it.name == "Grossiste" }
        // Renaming keeps the phone and adds a note on the same id.
        suppliers.save(g.id, "Grossiste Sud", g.phone, "Livre le lundi")
        suppliers.suppliers.await { l -> l.any { it.name == "Grossiste Sud" && it.note == "Livre le lundi" } }
        suppliers.delete(g)
        assertEquals(listOf("Brasserie"), suppliers.suppliers.await { it.size == 1 }.map { it.name })
    }
}
