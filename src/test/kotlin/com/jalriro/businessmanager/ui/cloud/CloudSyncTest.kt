/*
 * Exercises sync in the running HbmApp through CloudAccountViewModel against a local CloudStub
 * server. Each test creates accounts and establishments directly on the server, logs in through
 * the view model and polls its state with waitFor. The tests cover pushing pending rows and
 * pulling them into a second in-memory database, and an edit travelling back. They also cover a
 * failed sync that leaves rows pending, the purge of local data when the logged-in establishment
 * differs from the bound one, and a sync started by a network callback.
 */
package com.jalriro.businessmanager.ui.cloud

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.data.AppDatabase
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.data.cloud.CloudApi
import com.jalriro.businessmanager.stubs.CloudStub
import com.jalriro.businessmanager.ui.waitFor
import java.net.URL
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.net.ConnectivityManager
import org.robolectric.shadows.ShadowNetwork

/** "Synchroniser maintenant" in the running app, against the stand-in, and a second install. */
@RunWith(RobolectricTestRunner::class)
class CloudSyncTest {
    /**
     * Started before the view model exists, so every CloudApi call in the test reaches this
     * server.
     */
    private val stub = CloudStub().start().also { CloudApi.baseUrl = it.baseUrl }

    // HbmApp as the manifest starts it, and the account view model on its stores.
    private val app = ApplicationProvider.getApplicationContext<HbmApp>()
    /**
     * Built directly on the same stores the app uses, so its effects show in app.repository and
     * app.database.
     */
    private val vm = CloudAccountViewModel(app.authStore, app.repository, app.syncManager, app.settingsStore)

    @After
    fun stopStub() = stub.stop()

    /** An account and its establishment on the stand-in, as the three registration steps make them. */
    private suspend fun establishment(name: String) {
        CloudApi.registerAccount(name, null, "$name@example.com", null, "secret")
        // Fetching the verification link marks the e-mail verified before the establishment is
        // created, in the order registration follows.
        URL(stub.verificationLink("$name@example.com")).readBytes()
        CloudApi.createEstablishment("$name@example.com", "secret", "Chez $name", "retail", null, null, "web")
    }

    @Test
    fun syncSendsPendingRows_secondInstallReceivesThem_edits_andStoppedServerKeepsThemPending() = runBlocking {
        establishment("awa")
        vm.login("awa@example.com", "secret", "phone A")
        waitFor("login") { vm.state.value.loggedIn }
        val repo = app.repository
        val rice = repo.getProduct(repo.saveProduct(Product(name = "Riz", priceFcfa = 500)))!!
        repo.saveProduct(Product(name = "Sucre", priceFcfa = 800))
        repo.saveClientInfo(0, "Koffi", "0700", "")
        repo.recordSale(listOf(CartLine(rice, 2)), listOf(PaymentInput("CASH", 1_000)))
        // At least four pending rows: two products, one client and one sale.
        assertTrue(repo.pendingCount.first() >= 4)

        vm.syncNow()
        waitFor("sync") { !vm.state.value.syncing }
        // The counts match what was saved: 2 products, 1 client, no supplier, 1 sale.
        assertTrue(vm.state.value.syncMessage!!, vm.state.value.syncMessage!!.startsWith("Envoyé : 2 produit(s), 1 client(s), 0 fournisseur(s), 1 vente(s)"))
        assertEquals(0, repo.pendingCount.first())

        // A second install of the same establishment, on its own fresh database.
        val db2 = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()
        val repo2 = PosRepository(db2, SettingsStore(app))
        val token2 = CloudApi.login("awa@example.com", "secret", "phone B").token
        // Cursor 0 asks for everything the server holds for this establishment.
        val pulled = repo2.pullFromCloud(token2, 0)
        assertEquals(listOf(2, 1), listOf(pulled.products, pulled.sales))
        val riz = db2.productDao().allOnce().single { it.name == "Riz" }
        assertEquals("Riz" to 500L, riz.name to riz.priceFcfa)
        assertEquals("Koffi", db2.clientDao().allOnce().single().name)
        // Pulled rows are not queued to be sent back.
        assertEquals(0, repo2.pendingCount.first())

        // An edit made on B reaches A on A's next sync.
        repo2.saveProduct(riz.copy(priceFcfa = 650))
        // B pushes with its own token; A then pulls the new price during its own sync.
        repo2.pushToCloud(token2)
        vm.syncNow()
        waitFor("second sync") { !vm.state.value.syncing }
        assertEquals(650L, repo.products.first().single { it.name == "Riz" }.priceFcfa)

        // With the server gone, the sync reports the error and the row stays pending.
        stub.stop()
        repo.saveProduct(Product(name = "Huile", priceFcfa = 1200))
        vm.syncNow()
        waitFor("failed sync") { !vm.state.value.syncing }
        assertNotNull(vm.state.value.syncError)
        // Only the new product is pending; the earlier rows were already sent.
        assertEquals(1, repo.pendingCount.first())
        db2.close()
    }

    @Test
    fun anotherEstablishmentPurgesLocalData_atLoginAndAtStart_theSameOneKeepsIt() = runBlocking {
        establishment("awa")
        establishment("bio")
        vm.login("awa@example.com", "secret", "phone A")
        waitFor("login") { vm.state.value.loggedIn }
        val awaUuid = app.settingsStore.boundEstablishmentUuid
        app.repository.saveProduct(Product(name = "Riz", priceFcfa = 500))
        // A nonzero cursor makes the reset to 0 visible when another establishment logs in.
        app.authStore.syncCursor = 42
        vm.logout()
        vm.login("awa@example.com", "secret", "phone A")
        waitFor("same shop again") { vm.state.value.loggedIn }
        // Logging back into the same establishment keeps the local product.
        assertEquals(1, app.database.productDao().allOnce().size)

        vm.logout()
        vm.login("bio@example.com", "secret", "phone A")
        waitFor("other shop") { vm.state.value.establishmentName == "Chez bio" }
        // Switching establishment empties local data and rewinds the cursor, so the next pull
        // starts from the beginning.
        assertEquals(0, app.database.productDao().allOnce().size)
        assertEquals(0L, app.authStore.syncCursor)

        // On start, a session of one shop over data bound to another is purged the same way.
        app.repository.saveProduct(Product(name = "Mil", priceFcfa = 300))
        // Binds local data to the first establishment while the session belongs to the second,
        // then reruns onCreate to reach the startup check.
        app.settingsStore.bindEstablishment("Chez awa", awaUuid)
        app.onCreate()
        // The purge is over once the binding matches the session's establishment again.
        waitFor("purge at start") { app.settingsStore.boundEstablishmentUuid == app.authStore.establishmentUuid }
        assertEquals(0, app.database.productDao().allOnce().size)
    }

    @Test
    fun onceOnlineTheAppSendsPendingRowsByItself() = runBlocking {
        establishment("awa")
        vm.login("awa@example.com", "secret", "phone A")
        waitFor("login") { vm.state.value.loggedIn }
        app.repository.saveProduct(Product(name = "Riz", priceFcfa = 500))
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Waits for the sync manager to register its network callback before simulating
        // connectivity.
        waitFor("sync manager started") { shadowOf(cm).networkCallbacks.isNotEmpty() }
        // When the shadow has no active network, a new shadow network with id 1 is passed instead.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork ?: ShadowNetwork.newInstance(1)) }
        waitFor("automatic sync") { runBlocking { app.repository.pendingCount.first() } == 0 }
        waitFor("cursor moved") { app.authStore.syncCursor > 0 }
    }
}
