/*
 * Drives the shopping and procurement screens and view models of a running MainActivity against
 * the app's repository, then reads the results back from the database. Actions go through view
 * models obtained from the activity with appViewModelFactory. Their coroutines run on the
 * Robolectric main looper, so each check goes through await, which idles that looper and polls a
 * repository read until it yields a value. Shopping lists are built with three items, then shared
 * and closed both with and without an open cash session. A purchase order is created, edited,
 * moved through its statuses and shared as a PDF, and a delivery note is validated twice to show
 * that stock grows once.
 */
package com.jalriro.businessmanager.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.DeliveryNote
import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.PurchaseOrder
import com.jalriro.businessmanager.data.ShoppingListWithItems
import com.jalriro.businessmanager.stubs.PdfDocumentStandIn
import com.jalriro.businessmanager.ui.caisse.CashSessionViewModel
import com.jalriro.businessmanager.ui.procurement.DeliveryNotesScreen
import com.jalriro.businessmanager.ui.procurement.DeliveryNotesViewModel
import com.jalriro.businessmanager.ui.procurement.PurchaseOrdersViewModel
import com.jalriro.businessmanager.ui.procurement.sharePurchaseOrderPdf
import com.jalriro.businessmanager.ui.shopping.ShoppingScreen
import com.jalriro.businessmanager.ui.shopping.ShoppingViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Shopping lists (issue 15) and purchase orders / delivery notes (issue 16) on the app's database. */
@RunWith(RobolectricTestRunner::class)
class ShoppingProcurementTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Read through the activity's application on each access, so it is only usable after the rule
     * has launched MainActivity.
     */
    private val repo get() = (rule.activity.application as HbmApp).repository
    /**
     * Scoped to the activity, so two calls for the same class return the same instance, and its
     * pending work keeps running between steps.
     */
    private inline fun <reified T : ViewModel> vm(): T = ViewModelProvider(rule.activity, appViewModelFactory)[T::class.java]

    /** Runs the main looper (view model coroutines) until [read] gives a value. */
    private fun <T : Any> await(read: suspend () -> T?): T {
        // Up to 400 rounds with a 10 ms pause each, so roughly four seconds plus the reads' own
        // time before the test fails with "condition not met".
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            // The read runs blocking, and its first non-null result leaves the function; null
            // means idle the looper once more and try again.
            runBlocking { read() }?.let { return it }
            Thread.sleep(10)
        }
        error("condition not met")
    }

    /**
     * Builds a list of three items and marks two of them with amounts, returning the list once the
     * repository reports two taken items.
     */
    private fun ShoppingViewModel.listOf3(name: String): ShoppingListWithItems {
        var id = 0L
        // The id arrives through the callback when the insert completes; it stays 0 until then,
        // which await treats as not ready.
        createList(name, "🛒") { id = it }
        await { id.takeIf { it > 0 } }
        addItem(id, "Riz", 2.0, "kg", "Épicerie")
        addItem(id, "Savon", 1.0, "pièce", "Hygiène & entretien")
        addItem(id, "Lait", 1.0, "L", "Produits frais")
        // Items are added asynchronously, so the list is read back until all three are present
        // before any of them is marked.
        val three = await { repo.getShoppingListOnce(id)?.takeIf { it.items.size == 3 } }
        // Riz at 1500 and Savon at 500 give the 2000 total that the shared text and both cash
        // debits later expect; Lait stays unmarked, giving 2 of 3.
        check(three.items.first { it.name == "Riz" }, 1500)
        check(three.items.first { it.name == "Savon" }, 500)
        return await { repo.getShoppingListOnce(id)?.takeIf { it.taken == 2 } }
    }

    @Test
    fun shoppingListIsSharedThenClosedAgainstTheCashRegister() {
        val shop = vm<ShoppingViewModel>()
        val noCash = shop.listOf3("Sans caisse")
        // A blank name adds nothing.
        shop.addItem(noCash.list.id, "  ", 1.0, "pièce", "Autres")
        // Reads the list after the looper has run, so an insert from the blank-name call would
        // already show as a fourth item.
        assertEquals(3, await { repo.getShoppingListOnce(noCash.list.id) }.items.size)

        // Shared from the list's menu: the send intent carries the text, grouped by rayon.
        shop.open(noCash.list.id)
        // Both navigation callbacks are no-ops; the screen shows the list opened just above.
        rule.activity.setContent { ShoppingScreen(shop, {}, {}) }
        // The opened list comes from the database, off the main thread.
        rule.waitUntil(5_000) { rule.onAllNodesWithContentDescription("Actions").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Actions").performClick()
        rule.onNodeWithText("Partager la liste").performClick()
        val started = shadowOf(rule.activity).nextStartedActivity
        // A chooser wraps the send intent in EXTRA_INTENT; when the started intent is not wrapped,
        // it is checked directly.
        val sent = started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: started
        assertEquals(Intent.ACTION_SEND, sent.action)
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // The expected total 2000 is 1500 + 500 from the two marked items, and 2/3 counts them
        // against all three.
        assertTrue(text, text.contains("Épicerie\n• 2 kg Riz — 1500 FCFA ✅") && text.contains("Total : 2000 FCFA") && text.contains("2/3 déjà pris"))

        // No cash session: closed with no debit; a deferred list waits for the register to open.
        shop.closeList(noCash) {}
        // With no open session the close completes by itself; the debits checked at the end show
        // it recorded no movement.
        await { repo.getShoppingListOnce(noCash.list.id)?.list?.takeIf { it.closed } }
        val deferred = shop.listOf3("Plus tard")
        // The list stays open here; its close is held until a cash session opens.
        shop.requestCloseWhenCaisseOpens(deferred.list.id)
        val withCash = shop.listOf3("Marché")
        // Opening the session with 10000 is what triggers the deferred close awaited next.
        vm<CashSessionViewModel>().openSession(10_000)
        await { repo.getShoppingListOnce(deferred.list.id)?.list?.takeIf { it.closed } }
        shop.closeList(withCash) {}
        await { repo.getShoppingListOnce(withCash.list.id)?.list?.takeIf { it.closed } }
        // Two debits are expected, so the read waits for at least two movements in the current
        // session.
        val moves = await { repo.currentSession.first()?.movements?.takeIf { it.size >= 2 } }
        // Order matters: the deferred list is debited when the session opens, before the list
        // closed afterwards; the first list, closed with no session, has no entry.
        assertEquals(listOf("Courses : Plus tard" to 2000L, "Courses : Marché" to 2000L),
            moves.filter { !it.isCredit }.map { it.reason to it.amountFcfa })
    }

    @Test
    @Config(shadows = [PdfDocumentStandIn::class])
    fun purchaseOrderAndDeliveryNoteAddStockOnce() {
        // Seeds two products with known stock (Riz 10, Huile 0) and one supplier; the uuids tie
        // the order and note lines below to these products.
        runBlocking {
            repo.saveProduct(Product(name = "Riz", priceFcfa = 500, stockQty = 10, uuid = "p-riz"))
            repo.saveProduct(Product(name = "Huile", priceFcfa = 1200, stockQty = 0, uuid = "p-huile"))
            repo.saveSupplierInfo(0, "Sodiba", "", "")
        }
        // The supplier saved with id 0 is read back from the repository flow, so the orders and
        // notes receive the stored row.
        val sodiba = await { repo.suppliers.first().firstOrNull() }
        val lines = listOf(DocLine("Riz", 5.0, "kg", 500, "p-riz"), DocLine("Huile", 2.0, "L", 1200, "p-huile"))
        val orders = vm<PurchaseOrdersViewModel>()
        orders.create(sodiba, "Urgent", null, lines) {}
        val po = await { repo.purchaseOrders.first().singleOrNull() }
        // 4900 is 5 × 500 + 2 × 1200, the quantities times the unit prices of the two lines.
        assertEquals(listOf("Sodiba", 2, 4900L), listOf(po.supplierName, po.lines.size, po.totalFcfa))
        // The added line passes no product uuid.
        orders.update(po, sodiba, "Urgent", null, lines + DocLine("Sel", 3.0, "kg", 100)) {}
        val edited = await { repo.purchaseOrders.first().single().takeIf { it.lines.size == 3 } }
        // 5200 is 4900 plus 3 × 100 for the new line.
        assertEquals(5200L, edited.totalFcfa)
        // Each status change is awaited before the next, so the view model is always handed the
        // row as stored.
        orders.setStatus(edited, PurchaseOrder.STATUS_ENVOYE)
        val sent = await { repo.purchaseOrders.first().single().takeIf { it.status == PurchaseOrder.STATUS_ENVOYE } }
        orders.setStatus(sent, PurchaseOrder.STATUS_RECU)
        await { repo.purchaseOrders.first().single().takeIf { it.status == PurchaseOrder.STATUS_RECU } }

        // The order's PDF, drawn on the PDF stand-in (Robolectric has no renderer), is shared
        // through the FileProvider.
        sharePurchaseOrderPdf(rule.activity, edited)
        val share = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val pdf = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is named after the order's reference and reached through a content URI.
        assertEquals(listOf("application/pdf", "content", "${edited.reference}.pdf"), listOf(share.type, pdf.scheme, pdf.lastPathSegment))

        val notes = vm<DeliveryNotesViewModel>()
        // The note reuses the original two lines, so validating it should add 5 to Riz and 2 to
        // Huile.
        notes.create(sodiba, System.currentTimeMillis(), lines) {}
        val note = await { repo.deliveryNotes.first().singleOrNull() }
        notes.validate(note)
        val valid = await { repo.deliveryNotes.first().single().takeIf { it.status == DeliveryNote.STATUS_VALIDE } }
        // Validating an already valid note returns a job that is awaited to completion, so a
        // second stock increase would be visible below.
        val again = notes.validate(valid)
        await { again.isCompleted.takeIf { it } }
        val stock = runBlocking { repo.products.first().associate { it.name to it.stockQty } }
        // 15 is 10 + 5 and 2 is 0 + 2: a single increase despite two validations.
        assertEquals(mapOf("Riz" to 15, "Huile" to 2), stock)

        // A new note with no line cannot be saved.
        rule.activity.setContent { DeliveryNotesScreen(notes) {} }
        rule.waitForIdle()
        // Matches in the unmerged tree, where the button's text is its own node.
        rule.onNode(hasText("Nouveau bordereau"), true).performClick()
        // The dialog opens with no line, so saving stays disabled.
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
    }
}
