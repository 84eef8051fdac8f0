/*
 * Exercises promotions, invoices, servers, zones and happy hours, partly through view models made
 * directly by appViewModelFactory and partly through the launched app with the compose rule. Every
 * await launches a collector on a shared main-dispatcher scope; those collectors stay alive until
 * tearDown cancels the scope, so each test can leave several running. Products are seeded with
 * product(), which saves through the repository and reads the row back so its id is set. The
 * sale-side checks rely on SaleViewModel reacting to promotions and happy hours changed through
 * other view models, with no direct call between them. Screen tests wait with awaitText or waitFor
 * because Room reaches the UI from its own threads.
 */
package com.jalriro.businessmanager.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.HappyHourAdjustment
import com.jalriro.businessmanager.data.InvoiceDraftLine
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.Promotion
import com.jalriro.businessmanager.data.PromotionBundleItem
import com.jalriro.businessmanager.data.recordSale
import com.jalriro.businessmanager.ui.happyhours.HappyHoursViewModel
import com.jalriro.businessmanager.ui.invoices.InvoicesViewModel
import com.jalriro.businessmanager.ui.promotions.PromotionsViewModel
import com.jalriro.businessmanager.ui.sale.SaleViewModel
import com.jalriro.businessmanager.ui.servers.ServersViewModel
import com.jalriro.businessmanager.ui.zones.ZonesViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Promotions, invoices, servers, zones and happy hours through the app's view models and Room. */
@RunWith(RobolectricTestRunner::class)
class PromoInvoiceStaffTest {
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    /**
     * Collectors launched here only run when the Robolectric main looper is idled, which await
     * does before each check.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * create is called with no store, so each vm() call gives a fresh instance.
     */
    private inline fun <reified T : ViewModel> vm(): T =
        appViewModelFactory.create(T::class.java, MutableCreationExtras().apply { set(APPLICATION_KEY, app) })

    /** Keeps the flow collected and runs the main looper until [ok] holds. */
    private fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T {
        scope.launch { collect {} }
        // 300 tries, each with an idle and a 10 ms sleep: about three seconds before the
        // AssertionError.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ok(value)) return value
            Thread.sleep(10)
        }
        throw AssertionError("never reached, last: $value")
    }

    /**
     * Reads the product back so the returned copy carries the generated id.
     */
    private fun product(name: String, price: Long, category: String? = null): Product = runBlocking {
        val id = app.repository.saveProduct(Product(name = name, priceFcfa = price, category = category, trackStock = false))
        app.repository.getProduct(id)!!
    }

    @After fun tearDown() = scope.cancel()

    @Test
    fun quantityPromotionAndBundleApplyInASaleOnlyWhileActiveAndAtTheQuantity() {
        val beer = product("Bière", 1000)
        val chips = product("Chips", 500)
        val promos = vm<PromotionsViewModel>()
        // No type given; promo("qty_discount", …) below finds it, so that is the type it gets.
        // Three beers at 1 000 cost 3 000, discount 500.
        promos.save(Promotion(name = "3 pour 2500", productId = beer.id, requiredQuantity = 3, promotionalPrice = 2500))
        // A bundle with no product of its own; its items are inserted through the DAO below.
        promos.save(Promotion(name = "Lot", type = "bundle", promotionalPrice = 1200))
        // Waits for a promotion of the type to reach the wanted active flag, then returns the
        // first of that type.
        fun promo(type: String, active: Boolean) =
            promos.promotions.await { l -> l.any { it.type == type && it.active == active } }.first { it.type == type }
        val bundle = promo("bundle", true)
        runBlocking { app.database.promotionDao().insertBundleItems(listOf(
            PromotionBundleItem(promotionId = bundle.id, productId = beer.id, quantity = 1),
            PromotionBundleItem(promotionId = bundle.id, productId = chips.id, quantity = 1))) }

        // Each await fails unless the sale's discount reaches that value: 3 beers cost 3000 for
        // 2500; beer and chips 1500 for 1200.
        val sale = vm<SaleViewModel>()
        sale.products.await { it.size == 2 }
        repeat(3) { sale.addToCart(beer) }
        sale.promoDiscount.await { it == 500L }
        // Toggling the active promotion turns it off, so the discount drops to 0.
        promos.toggleActive(promo("qty_discount", true))
        sale.promoDiscount.await { it == 0L }
        promos.toggleActive(promo("qty_discount", false))
        sale.promoDiscount.await { it == 500L }
        // Two beers no longer reach the required three.
        sale.decrement(beer.id)
        sale.promoDiscount.await { it == 0L }
        // One beer and one chips: 1 500 against the bundle's 1 200 gives 300.
        sale.addToCart(chips)
        sale.promoDiscount.await { it == 300L }
        promos.toggleActive(bundle)
        sale.promoDiscount.await { it == 0L }
        promos.toggleActive(promo("bundle", false))
        // Three beers and one chips: 500 from the quantity promotion plus 300 from the bundle make
        // 800.
        sale.addToCart(beer)
        sale.promoDiscount.await { it == 800L }

        // The receipt keeps the 800 discount even with a payment of 0.
        sale.checkout(listOf(PaymentInput("especes", 0)))
        assertEquals(800L, sale.receipt.await { it != null }!!.promo)
    }

    @Test
    fun invoicesNumberTypedLinesCopyASaleAndRefuseAnEmptyDraft() {
        val invoices = vm<InvoicesViewModel>()
        // A draft with no lines is refused: only one invoice exists after the next call.
        invoices.create("Awa", emptyList())
        // 2 × 1 500 + 3 × 200 = 3 600; the client name is trimmed and the invoice gets number 1.
        invoices.create("  Awa ", listOf(InvoiceDraftLine("Pose", 2, 1500), InvoiceDraftLine("Câble", 3, 200)))
        val typed = invoices.invoices.await { it.isNotEmpty() }.single()
        assertEquals(listOf(1L, 3600L, 2L), listOf(typed.invoice.number.toLong(), typed.invoice.totalFcfa, typed.lines.size.toLong()))
        assertEquals("Awa", typed.invoice.clientName)

        val water = product("Eau", 400)
        val sale = vm<SaleViewModel>()
        sale.products.await { it.isNotEmpty() }
        repeat(2) { sale.addToCart(water) }
        sale.cart.await { it.isNotEmpty() }
        // 2 × 400 = 800 less a 100 discount leaves 700, paid by mobile money.
        sale.checkout(listOf(PaymentInput("mobile_money", 700)), discountFcfa = 100)
        // The invoice copied from the sale takes number 2, the paid 700, the 100 discount and one
        // line of 2 × 400 = 800.
        invoices.createFromSale(invoices.sales.await { it.isNotEmpty() }.single())
        val fromSale = invoices.invoices.await { it.size == 2 }.first { it.invoice.number == 2L }
        assertEquals(listOf(700L, 100L), listOf(fromSale.invoice.totalFcfa, fromSale.invoice.discountFcfa))
        assertEquals("mobile_money", fromSale.invoice.paymentMethod)
        assertEquals(listOf("Eau", "2", "800"), fromSale.lines.single().let { listOf(it.description, "${it.quantity}", "${it.lineTotalFcfa}") })
    }

    @Test
    fun anInvoiceFromASaleShowsItsPaymentLabel() {
        // Signed in first so launchApp gets past the sign-in gate.
        signIn("retail")
        val water = product("Eau", 1000)
        runBlocking {
            recordSale(app.repository, listOf(CartLine(water, 1)), 0, listOf(PaymentInput("especes", 1000)), null, null, 0)
            recordSale(app.repository, listOf(CartLine(water, 2)), 0, listOf(PaymentInput("mobile_money", 2000)), null, null, 0)
        }
        launchApp().use {
            rule.openTile("Facturation")
            // Each pass opens the sale picker and picks a sale by its total, making invoices 1 and
            // 2 in turn.
            for (total in listOf(1000L, 2000L)) {
                rule.onNodeWithText("Depuis une vente").performClick()
                // The picker's sales and the invoice list come from Room, off the main thread.
                rule.awaitText("Client non précisé · ${formatFcfa(total)}")
                rule.onNodeWithText("Client non précisé · ${formatFcfa(total)}").performClick()
            }
            rule.awaitText("Facture N° 2")
            // Stored as CASH and mobile_money, shown as the receipt and the history name them.
            rule.onNodeWithText("Espèces").assertExists()
            rule.onNodeWithText("Mobile Money").assertExists()
        }
    }

    @Test
    fun aBundleSavedFromTheEditorStaysABundle() {
        signIn("retail")
        val beer = product("Bière", 1000)
        val dao = app.database.promotionDao()
        // Stored with dirty = false, so dirty becoming true below proves the editor wrote the row.
        runBlocking { dao.insert(Promotion(name = "Lot", type = "bundle", productId = beer.id, promotionalPrice = 1200, dirty = false)) }
        launchApp().use {
            rule.openTile("Promotions")
            // Substring match on the list entry for the bundle.
            rule.awaitText("Lot à")
            rule.onNodeWithText("Lot").performClick()
            rule.onNodeWithText("Enregistrer").performClick()
            // Polls the DAO while idling the main looper, where the save resumes.
            waitFor("the save") { runBlocking { dao.observeAll().first() }.single().dirty }
        }
        assertEquals("bundle", runBlocking { dao.observeAll().first() }.single().type)
    }

    @Test
    fun serversAndZonesAreAddedRenamedRemovedAndBlankNamesRefused() {
        val servers = vm<ServersViewModel>()
        servers.save(0, "Ali"); servers.save(0, "Binta"); servers.save(0, "  ")
        // Destructures the first two servers in list order.
        val (ali, binta) = servers.servers.await { it.size == 2 }
        // Renaming to spaces is refused; removal then takes that server away.
        servers.save(ali.id, "Alassane"); servers.save(binta.id, " ")
        servers.remove(binta.id)
        assertEquals(listOf("Alassane"), servers.servers.await { it.size == 1 && it[0].name != "Ali" }.map { it.name })

        val zones = vm<ZonesViewModel>()
        // An empty zone name is refused, leaving two zones.
        zones.save(0, "Terrasse"); zones.save(0, "Salle"); zones.save(0, "")
        val (terrace, room) = zones.zones.await { it.size == 2 }
        zones.save(room.id, "Salle VIP"); zones.remove(terrace.id)
        assertEquals(listOf("Salle VIP"), zones.zones.await { it.size == 1 && it[0].name != "Salle" }.map { it.name })
    }

    @Test
    fun oneHappyHourAtATimeChangesSalePricesUntilDeactivated() {
        val drink = product("Soda", 1000, "boisson")
        val meal = product("Riz", 2500, "repas")
        val hh = vm<HappyHoursViewModel>()
        // The drinks value 20 with no mode takes 1 000 to 800; the meals amount 500 takes 2 500 to
        // 2 000.
        hh.save(0, "Happy", listOf(
            HappyHourAdjustment(happyHourId = 0, category = "boisson", value = 20),
            HappyHourAdjustment(happyHourId = 0, category = "repas", mode = "amount", value = 500)))
        hh.save(0, "Soirée", emptyList())
        hh.save(0, " ", emptyList())
        // Sorted by name so « Happy » comes first.
        val (happy, evening) = hh.happyHours.await { it.size == 2 }.sortedBy { it.happyHour.name }
        val sale = vm<SaleViewModel>()
        sale.products.await { it.size == 2 }
        sale.addToCart(drink); sale.addToCart(meal)
        // Reads prices from the cart's products, so a happy hour has to change the prices held in
        // the cart.
        fun prices() = sale.cart.value.associate { it.product.name to it.product.priceFcfa }

        hh.activate(happy.happyHour.id)
        sale.cart.await { prices() == mapOf("Soda" to 800L, "Riz" to 2000L) }
        // Activating another one turns the first off: only « Soirée » stays active, and with no
        // adjustments the prices go back to normal.
        hh.activate(evening.happyHour.id)
        assertEquals(listOf("Soirée"), hh.happyHours.await { l -> l.any { it.happyHour.active && it.happyHour.name == "Soirée" } }
            .filter { it.happyHour.active }.map { it.happyHour.name })
        sale.cart.await { prices() == mapOf("Soda" to 1000L, "Riz" to 2500L) }
        hh.activate(happy.happyHour.id)
        sale.cart.await { prices()["Soda"] == 800L }
        // Deactivating restores the catalogue prices.
        hh.deactivate()
        sale.cart.await { prices() == mapOf("Soda" to 1000L, "Riz" to 2500L) }
    }
}
