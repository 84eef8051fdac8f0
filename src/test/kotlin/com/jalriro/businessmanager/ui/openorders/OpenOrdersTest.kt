/*
 * Tests open orders and the kitchen through view models created by appViewModelFactory on the
 * app's database. The view models' flows are kept collected in their own scopes, and await idles
 * the Robolectric main looper while polling a read, so each step waits for the previous action to
 * show. One test builds a restaurant ticket under a happy hour, moves a drink through the kitchen
 * statuses and pays it in part. Another moves a service dossier through its job statuses, and the
 * last checks that an empty ticket is neither saved nor paid.
 */
package com.jalriro.businessmanager.ui.openorders

import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.data.HappyHourAdjustment
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.JobStatuses
import com.jalriro.businessmanager.ui.KitchenStatus
import com.jalriro.businessmanager.ui.appViewModelFactory
import com.jalriro.businessmanager.ui.kitchen.KitchenViewModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Open orders and the kitchen, through the view models the app builds, on the app's database. */
@RunWith(RobolectricTestRunner::class)
class OpenOrdersTest {
    private val app: HbmApp = ApplicationProvider.getApplicationContext()
    private val repo = app.repository
    /**
     * The factory reads the application from these extras, as the framework would pass it.
     */
    private val extras = MutableCreationExtras().apply { set(APPLICATION_KEY, app) }
    private val vm = appViewModelFactory.create(OpenOrdersViewModel::class.java, extras).also {
        // Every flow whose value the tests read is listed here.
        it.keep(it.openOrders, it.products, it.clients, it.servers, it.zones, it.cart, it.total)
    }

    /** Its flows are shared while collected: keep them collected, as the screen does. */
    private fun ViewModel.keep(vararg flows: Flow<*>) = flows.forEach { f -> viewModelScope.launch { f.collect {} } }

    /**
     * 500 tries with 10 ms pauses; the failure message shows the last value read.
     */
    private fun <T> await(what: () -> T, ok: (T) -> Boolean): T {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            what().let { if (ok(it)) return it }
            Thread.sleep(10)
        }
        throw AssertionError("never reached: ${what()}")
    }

    /**
     * Waits for the product to appear in the view model's list, since saves reach it
     * asynchronously.
     */
    private fun product(name: String) = await({ vm.products.value.find { it.name == name } }) { it != null }!!

    @Test
    fun restaurantTicketGoesThroughKitchenAndIsPaidInPart() {
        val session = runBlocking {
            repo.saveProduct(Product(name = "Bissap", priceFcfa = 1000, category = "Boissons"))
            repo.saveProduct(Product(name = "Riz gras", priceFcfa = 2500, category = "Plats"))
            repo.saveServer(0, "Awa")
            repo.saveZone(0, "Terrasse")
            repo.saveClientInfo(0, "Koffi", "", "")
            // The adjustment targets only Boissons, so Riz gras keeps its full price.
            val hh = repo.saveHappyHour(0, "Apéro", listOf(HappyHourAdjustment(happyHourId = 0, category = "Boissons", value = 20)))
            repo.activateHappyHour(hh)
            // The session id returned here is used to check the sale at the end.
            repo.openSession(10_000)
        }
        val server = await({ vm.servers.value }) { it.isNotEmpty() }.single()
        val zone = await({ vm.zones.value }) { it.isNotEmpty() }.single()
        val client = await({ vm.clients.value }) { it.isNotEmpty() }.single()

        vm.newOrder()
        vm.add(product("Bissap"))
        // Incrementing the same product gives quantity 2 instead of a second line.
        vm.increment(product("Bissap").id)
        vm.add(product("Riz gras"))
        vm.selectClient(client)
        // Two drinks at the happy-hour price (1000 - 20 %) and one dish.
        await({ vm.total.value }) { it == 2 * 800L + 2500 }
        vm.save(serverUuid = server.uuid, serverName = server.name, tableLabel = "4", zoneUuid = zone.uuid, zoneName = zone.name)

        val ticket = await({ vm.openOrders.value }) { it.isNotEmpty() }.single()
        // Saving leaves no order being edited.
        assertNull(vm.editingId.value)
        assertEquals(listOf("4", "Awa", "Terrasse", 4100L), ticket.order.run { listOf(tableLabel, serverName, zoneName, totalFcfa) })
        assertEquals(setOf("Bissap" to 2, "Riz gras" to 1), ticket.lines.map { it.productName to it.quantity }.toSet())

        // In the kitchen, the drinks move along: À préparer -> En préparation -> Prêt, then stay.
        val kitchen = appViewModelFactory.create(KitchenViewModel::class.java, extras).also { it.keep(it.orders) }
        // Null until the kitchen list holds exactly one order with the drink line.
        fun drinks() = kitchen.orders.value.singleOrNull()?.lines?.find { it.productName == "Bissap" }
        val labels = mutableListOf<String>()
        var line = await(::drinks) { it != null }!!
        // Walks the statuses until next returns null, awaiting each change in the database before
        // reading the label again.
        while (true) {
            labels += KitchenStatus.label(line.kitchenStatus)
            val next = KitchenStatus.next(line.kitchenStatus) ?: break
            kitchen.setLineStatus(line.id, next)
            line = await(::drinks) { it?.kitchenStatus == next }!!
        }
        assertEquals(listOf("À préparer", "En préparation", "Prêt"), labels)

        // Paying 3000 of 4100: the sale goes in the cash session, 1100 on Koffi's balance.
        vm.edit(vm.openOrders.value.single())
        await({ vm.cart.value.size }) { it == 2 }
        // Paying 3000 of 4100 leaves 1100, expected on the selected client's balance.
        vm.pay(3000)
        await({ vm.openOrders.value }) { it.isEmpty() }
        runBlocking {
            // The session holds this single sale at its full 4100, not just the 3000 received.
            assertEquals(1, repo.sessionCount(session).first())
            assertEquals(4100L, repo.sessionTotal(session).first())
            assertEquals(1100L, repo.clients.first().single().balanceFcfa)
        }
    }

    @Test
    fun serviceDossierMovesThroughItsJobStatuses() {
        runBlocking { repo.saveProduct(Product(name = "Retouche", priceFcfa = 3000, type = "service")) }
        vm.newOrder()
        vm.add(product("Retouche"))
        await({ vm.cart.value.size }) { it == 1 }
        // Starts the dossier at the first job status, with a 1000 deposit.
        vm.save(dueDate = 1_800_000_000_000, deposit = 1000, jobStatus = JobStatuses.order.first())

        val labels = mutableListOf<String>()
        var dossier = await({ vm.openOrders.value }) { it.isNotEmpty() }.single()
        assertEquals(1000L, dossier.order.depositFcfa)
        while (true) {
            labels += JobStatuses.label(dossier.order.jobStatus)
            val next = JobStatuses.next(dossier.order.jobStatus) ?: break
            // Each change is awaited in the open orders before the next advance.
            vm.advanceStatus(dossier.order.id, next)
            dossier = await({ vm.openOrders.value.single() }) { it.order.jobStatus == next }
        }
        assertEquals(listOf("Reçu", "En cours", "Prêt", "Livré"), labels)
    }

    @Test
    fun anEmptyTicketIsNeitherSavedNorPaid() {
        vm.newOrder()
        // Paying an empty ticket does nothing: the editing id stays at the 0 that newOrder set.
        vm.pay(500)
        assertEquals(0L, vm.editingId.value)
        vm.save(tableLabel = "2")
        // Saving an empty ticket clears the editing id, and the empty list below shows nothing was
        // inserted.
        assertNull(vm.editingId.value)
        // Twenty looper rounds give any stray insert time to land before the empty check.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        runBlocking { assertEquals(emptyList<Any>(), repo.openOrders.first()) }
    }
}
