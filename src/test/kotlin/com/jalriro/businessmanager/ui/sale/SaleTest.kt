/*
 * Exercises the retail sale, its receipt output and the sales history under Robolectric, with view
 * models built by the app's own factory on the real database. Their WhileSubscribed flows are kept
 * alive by collectors on the main dispatcher, which are cancelled after each test. Results are
 * polled by await, which idles the main looper between checks. The first test builds a cart by
 * picking and scanning, then checks how payments split into change and client credit, the stock
 * and balance updates, the guards against an empty cart and repeated checkouts, and the day
 * figures after one sale is backdated in SQL. The other two tests host ReceiptScreen alone and
 * check the PDF share, the print job and the bytes sent over Bluetooth.
 */
package com.jalriro.businessmanager.ui.sale

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.SaleWithLines
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.stubs.PdfDocumentStandIn
import com.jalriro.businessmanager.stubs.PrintSpoolerStandIn
import com.jalriro.businessmanager.ui.appViewModelFactory
import com.jalriro.businessmanager.ui.onBarcodeScanned
import com.jalriro.businessmanager.ui.print.BluetoothPrinter
import com.jalriro.businessmanager.ui.revenue.RevenueScreen
import com.jalriro.businessmanager.ui.sales.SalesViewModel
import com.journeyapps.barcodescanner.ScanContract
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Retail sale, receipt printing and sales history, through the view models on the real database. */
@RunWith(RobolectricTestRunner::class)
class SaleTest {
    /**
     * This is the app object itself, so its database and repository are the ones the view models
     * built below use.
     */
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    /**
     * A plain field, not a rule, so that the chain below can wrap it.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The printer test hosts ReceiptScreen in a plain ComponentActivity, which the manifest lacks.
    @get:Rule val rules: TestRule = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // RuleChain runs this outer statement first, so the activity is registered before
                // the compose rule launches it.
                shadowOf(app.packageManager).addOrUpdateActivity(
                    ActivityInfo().apply { name = ComponentActivity::class.java.name; packageName = app.packageName })
                base.evaluate()
            }
        }
    }.around(compose)

    private val db get() = app.database
    private val repo get() = app.repository
    /**
     * Main dispatcher, so collection runs on the looper that await idles.
     */
    private val collectors = CoroutineScope(Dispatchers.Main)

    /**
     * Cancelling stops the collectors so they don't outlive the test.
     */
    @After fun close() = collectors.cancel()

    /**
     * Builds the view model directly from the factory, with the application supplied in the extras
     * as a ViewModelProvider would supply it.
     */
    private inline fun <reified T : ViewModel> vm(): T =
        appViewModelFactory.create(T::class.java, MutableCreationExtras().apply { set(APPLICATION_KEY, app) })

    /** Keeps the view model's WhileSubscribed flows live, as the sale screen does. */
    private fun collect(vararg flows: Flow<*>) = flows.forEach { f -> collectors.launch { f.collect {} } }

    /**
     * Polls up to 300 times, 10 ms apart, idling the main looper each round so posted work and
     * collectors get to run; the failure message names what was awaited.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out: $what")
    }

    /**
     * Scrolls the scrollable container until a node with that text is reached, and fails if there
     * is none, so it also serves as an assertion.
     */
    private fun shows(text: String) = compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))

    /**
     * The code goes through ScanContract.parseResult as a scanner result would, then on to
     * onBarcodeScanned.
     */
    private fun scan(vm: SaleViewModel, code: String) = onBarcodeScanned(vm, app,
        ScanContract().parseResult(Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code)))

    private fun product(name: String, price: Long, stock: Int, barcode: String? = null) = runBlocking {
        // The id returned by saveProduct is used to reload the product, so the result carries the
        // id the database assigned.
        repo.getProduct(repo.saveProduct(Product(name = name, priceFcfa = price, stockQty = stock, barcode = barcode)))!!
    }

    @Test
    fun scannedAndPickedProductsSoldPartlyInCashToAClientGiveCreditStockAndHistory() {
        val rice = product("Riz 5 kg", 2000, 10)
        val soap = product("Savon", 500, 4, barcode = "6001234567890")
        // With 0 as the first argument, the result is used as the new client's id for the balance
        // check.
        val clientId = runBlocking { repo.saveClientInfo(0, "Awa", null, null) }
        val vm = vm<SaleViewModel>()
        val sales = vm<SalesViewModel>()
        collect(vm.products, vm.clients, vm.cart, vm.promoDiscount, sales.sales, sales.todayCount, sales.todayTotal)
        // Compose state: assigning it near the end recomposes RevenueScreen with the recorded
        // sales.
        var history by mutableStateOf(emptyList<SaleWithLines>())
        compose.setContent { RevenueScreen(history, onBack = {}) }
        shows("Aucune vente pour l'instant.")
        await("empty history") { sales.sales.value.isEmpty() && sales.todayCount.value == 0 }

        // An empty cart records nothing.
        vm.checkout(listOf(PaymentInput("especes", 1000)))
        // Waiting on the products also gives the empty-cart checkout time to run; a receipt that
        // stays null shows it recorded nothing.
        await("products") { vm.products.value.size == 2 }
        assertNull(vm.receipt.value)

        vm.addToCart(rice)
        // Rice is set to 3; the scanned soap adds 1.
        vm.setQuantity(rice.id, 3)
        scan(vm, "6001234567890")
        await("scanned product") { vm.cart.value.size == 2 }
        assertEquals("Ajouté : Savon", ShadowToast.getTextOfLatestToast())
        // An unknown code leaves the cart as it was and only toasts a refusal.
        scan(vm, "0000")
        await("refusal") { ShadowToast.getTextOfLatestToast() == "Code-barres non reconnu" }
        assertEquals(listOf(3, 1), vm.cart.value.sortedBy { it.product.id }.map { it.quantity })

        vm.selectClient(vm.clients.value.single())
        // Subtotal 3 × 2000 + 500 = 6500, minus the 500 discount gives 6000. Paid 5000 + 0 = 5000,
        // so change is 0, and the 1000 still owed becomes credit on the selected client.
        vm.checkout(listOf(PaymentInput("especes", 5000), PaymentInput("mobile_money", 0)), discountFcfa = 500)
        await("receipt") { vm.receipt.value != null }
        val r = vm.receipt.value!!
        assertEquals(listOf(6500L, 500L, 6000L, 5000L, 0L, 1000L), listOf(r.subtotal, r.discount, r.total, r.paid, r.change, r.credit))
        assertEquals("Awa", r.clientName)
        assertEquals(emptyList<CartLine>(), vm.cart.value)
        runBlocking {
            // Stock goes 10 − 3 = 7 and 4 − 1 = 3, and the 1000 of credit lands on Awa's balance.
            assertEquals(7, repo.getProduct(rice.id)!!.stockQty)
            assertEquals(3, repo.getProduct(soap.id)!!.stockQty)
            assertEquals(1000L, db.clientDao().getById(clientId)!!.balanceFcfa)
        }

        // A second sale, overpaid in cash with no client, gives change; it is moved to yesterday.
        vm.dismissReceipt()
        // With the receipt dismissed, the next await sees only the second sale's receipt.
        vm.addToCart(soap)
        await("cart") { vm.cart.value.size == 1 }
        // Short without a client: nothing is recorded. A second tap while saving records nothing more.
        vm.checkout(listOf(PaymentInput("especes", 400)))
        vm.checkout(listOf(PaymentInput("especes", 1000)))
        vm.checkout(listOf(PaymentInput("especes", 1000)))
        await("second receipt") { vm.receipt.value != null }
        // 1000 paid on a 500 total gives 500 change.
        assertEquals(500L, vm.receipt.value!!.change)
        await("history") { sales.sales.value.size == 2 }
        // Two days of milliseconds keeps the sale out of today at any time of day.
        val yesterday = System.currentTimeMillis() - 86_400_000L * 2
        runBlocking(Dispatchers.IO) {
            // Total 500 matches only the second sale, since the first totals 6000; the awaits
            // below show that the view model's flows pick up the change.
            db.runInTransaction { db.openHelper.writableDatabase.execSQL("UPDATE sales SET timestamp = ? WHERE total = 500", arrayOf<Any>(yesterday)) }
        }
        // Today now holds only the 6000 sale.
        await("today figures") { sales.todayCount.value == 1 && sales.todayTotal.value == 6000L }
        // Newest first: the backdated 500 sale is now last.
        await("history, newest first") { sales.sales.value.map { it.sale.totalFcfa } == listOf(6000L, 500L) }
        history = sales.sales.value
        // « Depuis le début » is the all-time sum, 6000 + 500 = 6500.
        listOf("Aujourd'hui", "6 000 FCFA", "Depuis le début", "6 500 FCFA", "Par jour").forEach { shows(it) }
        compose.onNodeWithText("Aucune vente pour l'instant.").assertDoesNotExist()
    }

    /**
     * Shared by both printing tests: 2 × 1500 = 3000 paid with 5000, giving 2000 change, with no
     * client, credit or promo.
     */
    private val receipt = Receipt(
        lines = listOf(CartLine(Product(id = 1, name = "Café moulu", priceFcfa = 1500), 2)),
        subtotal = 3000, discount = 0, total = 3000, paid = 5000, change = 2000, time = 0L,
        clientName = null, credit = 0, promo = 0, payments = listOf(PaymentInput("especes", 5000)),
    )

    /**
     * The shadows for PdfDocument and the print spooler let the written documents be read back
     * through PdfDocumentStandIn.written.
     */
    @Test
    @Config(shadows = [PdfDocumentStandIn::class, PrintSpoolerStandIn::class])
    fun theReceiptIsSharedAsPdfAndPrintedThroughThePrintService() {
        compose.setContent { ReceiptScreen(receipt, onNewSale = {}, onHome = {}) }

        compose.onNodeWithText("PDF").performScrollTo().performClick()
        // The PDF button starts a chooser; the share itself, with the file's URI, is the intent
        // wrapped in EXTRA_INTENT.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val pdf = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("application/pdf", share.type)
        // Reading the URI through the content resolver shows the file is served and holds bytes.
        assertTrue(app.contentResolver.openInputStream(pdf)!!.use { it.readBytes() }.isNotEmpty())
        // « Imprimer » hands the receipt to the print service (the spooler stand-in), which has it drawn.
        compose.onNodeWithText("Imprimer").performScrollTo().performClick()
        // The print job can finish after the click returns, so the test waits for a one-page
        // document named « Reçu HBM ».
        await("print job") { PdfDocumentStandIn.written.any { it.name == "Reçu HBM" && it.pages.size == 1 } }
    }

    @Test
    fun bluetoothPrintSendsTheReceiptEscPosBytesToThePairedPrinter() {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val printer = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(printer).setName("MTP-II")
        shadowOf(adapter).setEnabled(true)
        // With the adapter on, the device bonded and the permission granted, the screen can offer
        // MTP-II as a printer.
        shadowOf(adapter).setBondedDevices(setOf(printer))
        compose.setContent { ReceiptScreen(receipt, onNewSale = {}, onHome = {}) }

        compose.onNodeWithText("Imprimer Bluetooth").performScrollTo().performClick()
        compose.onNodeWithText("MTP-II").performClick()
        // Asked for after the tap, the shadow device gives back the socket the app wrote to, and
        // its output sink holds the printed bytes.
        val socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        // The toast comes once sending is over; its text, checked next, tells success from an
        // error.
        await("print") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Reçu envoyé à MTP-II.", ShadowToast.getTextOfLatestToast())
        val sent = shadowOf(socket).outputStreamSink.readBytes()
        // The expected bytes come from buildEscPos with the same receipt and the stored display
        // name, so this checks what reached the printer, not the receipt layout.
        assertArrayEquals(BluetoothPrinter.buildEscPos(receipt, SettingsStore(app).displayName()), sent)
    }
}
