/*
 * Drives the Importer / Exporter screen of a signed-in app started through helpers, checking the
 * files written to the cache directory and the share intents opened for them. Exports are compared
 * against the repository's CSV templates. Imports go through a file picker fed with files written
 * to the cache, and results are read from the status text and the database. The JSON backup is
 * exported, the tables are cleared and the backup is restored; a PNG and foreign JSON must be
 * rejected without writing anything.
 */
package com.jalriro.businessmanager.ui.dataio

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.awaitText
import com.jalriro.businessmanager.ui.formatFcfa
import com.jalriro.businessmanager.ui.launchApp
import com.jalriro.businessmanager.ui.openTile
import com.jalriro.businessmanager.ui.pick
import com.jalriro.businessmanager.ui.pngFile
import com.jalriro.businessmanager.ui.signIn
import com.jalriro.businessmanager.ui.tab
import com.jalriro.businessmanager.ui.waitFor
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** « Importer / Exporter », reached from the « Plus » tab: CSV per type, templates, JSON backup. */
@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    /**
     * Empty rule: the activity is started by launchApp inside each test, after signIn has prepared
     * the app.
     */
    @get:Rule val rule = createEmptyComposeRule()

    // FileProvider keeps each authority's roots in a static map, but every test here has its own data dir.
    @Before
    fun forgetFileProviderRoots() =
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }

    /**
     * Picker files are written to the cache directory, the same place the exports land.
     */
    private fun file(app: HbmApp, name: String, text: String) = File(app.cacheDir, name).apply { writeText(text) }

    /** Content of the file the screen wrote to the cache, after checking the share sheet it opened for it. */
    private fun shared(sc: ActivityScenario<MainActivity>, app: HbmApp, prefix: String, mime: String): String {
        // Export runs asynchronously, so the file is polled for by its name prefix.
        waitFor(prefix) { app.cacheDir.listFiles()!!.any { it.name.startsWith(prefix) } }
        // single requires exactly one match, which holds because each call deletes its file before
        // returning.
        val file = app.cacheDir.listFiles()!!.single { it.name.startsWith(prefix) }
        sc.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            // Export opens a chooser wrapping an ACTION_SEND intent with the file's MIME type.
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_SEND to mime, send.action to send.type)
            @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            // The shared URI ends with the file's name, tying the share sheet to the file read
            // below.
            assertEquals(file.name, uri.lastPathSegment)
        }
        // Deleted after reading, so a later export with the same prefix is not confused with this
        // one.
        return file.readText().also { file.delete() }
    }

    private fun seed(app: HbmApp) = runBlocking {
        app.repository.saveProduct(Product(name = "Riz", priceFcfa = 500, stockQty = 3))
        app.repository.saveClientInfo(0, "Awa", "0700", null)
        app.repository.saveSupplierInfo(0, "Grossiste", null, "lundi")
    }

    @Test
    fun eachTypeIsExportedAsCsvWithItsTemplateHeadersAndShared() {
        val app = signIn("retail")
        seed(app)
        // The expected data row for each type, appended after the template's header line.
        val rows = mapOf("products" to "Riz;article;;500;3;;piece", "clients" to "Awa;0700;;0", "suppliers" to "Grossiste;;lundi")
        launchApp().use { sc ->
            rule.openTile("Importer / Exporter")
            // Every type the repository offers is exported in turn, through a button labelled with
            // the type's label plus "(CSV)".
            for ((type, label) in app.repository.getDataPortTypes()) {
                rule.onNodeWithText("$label (CSV)").performClick()
                // Each export is the template, one row and a trailing newline.
                assertEquals(app.repository.csvTemplate(type) + rows[type] + "\n", shared(sc, app, "hbm-$type-", "text/csv"))
            }
            // The empty template of the type chosen for import.
            rule.onNodeWithText("Clients").performScrollTo().performClick()
            rule.onNodeWithText("Télécharger le modèle CSV").performScrollTo().performClick()
            // For clients the template is the header line only.
            assertEquals("nom;telephone;note;solde\n", shared(sc, app, "hbm-modele-clients", "text/csv"))
        }
    }

    @Test
    fun semicolonAndCommaCsvFilesImportThroughThePickerWithTheirCounts() {
        val app = signIn("retail")
        runBlocking { app.repository.saveProduct(Product(name = "Eau", priceFcfa = 1000, stockQty = 5)) }
        // Semicolon file with three rows: Riz is new, eau is expected to update the existing Eau
        // to 1200, and the row with a blank name is ignored, giving 1 created, 1 updated, 1
        // ignored.
        val products = file(app, "p.csv", "nom;prix;stock\nRiz;500;3\neau;1200;\n;300;1\n")
        // Comma-separated, with capitalised and accented headers, so both the delimiter and the
        // header names must be recognised.
        val clients = file(app, "c.csv", "Nom,Téléphone,Solde\nAwa,0700,2500\n")
        launchApp().use { sc ->
            rule.openTile("Importer / Exporter")
            rule.onNodeWithText("Choisir un fichier CSV").performScrollTo().performClick()
            sc.pick(products)
            rule.awaitText("Import terminé : 1 créé(s), 1 mis à jour, 1 ignoré(s).")
            // Switches the import type to Clients before picking the second file.
            rule.onNodeWithText("Clients").performScrollTo().performClick()
            rule.onNodeWithText("Choisir un fichier CSV").performScrollTo().performClick()
            sc.pick(clients)
            rule.awaitText("Import terminé : 1 créé(s), 0 mis à jour.")
            val awa = runBlocking { app.database.clientDao().allOnce() }.single()
            // The Solde column becomes balanceFcfa 2500.
            assertEquals(Triple("Awa", "0700", 2500L), Triple(awa.name, awa.phone, awa.balanceFcfa))
            // Neither the created nor the updated product becomes a service.
            assertEquals(listOf(false, false), runBlocking { app.database.productDao().allOnce() }.map { it.isService })
            // The catalogue shows the new product and the new price.
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            rule.tab("Produits").performClick()
            rule.awaitText("Riz")
            // 1200 formatted as on screen, the price the eau row gave to Eau.
            rule.onNodeWithText(formatFcfa(1200), substring = true).assertExists()
        }
    }

    @Test
    fun jsonBackupRestoresProductsClientsAndSuppliersOnAnEmptyDatabase() {
        val app = signIn("retail")
        seed(app)
        launchApp().use { sc ->
            rule.openTile("Importer / Exporter")
            rule.onNodeWithText("Sauvegarde complète (JSON)").performClick()
            // The backup text is kept in memory, because shared deletes the cache file.
            val backup = shared(sc, app, "hbm-sauvegarde-", "application/json")
            // The app's data cleared, as on a fresh install (Room refuses this on the main thread).
            thread { app.database.clearAllTables() }.join()
            rule.onNodeWithText("Sauvegarde JSON").performScrollTo().performClick()
            rule.onNodeWithText("Restaurer une sauvegarde JSON").performScrollTo().performClick()
            // The saved text is written back to a new file and picked for the restore.
            sc.pick(file(app, "b.json", backup))
            // 3 created: the one product, one client and one supplier from seed.
            rule.awaitText("Import terminé : 3 créé(s), 0 mis à jour.")
        }
        // Checked after the activity has closed, straight from the DAOs.
        runBlocking {
            val p = app.database.productDao().allOnce().single()
            assertEquals(Triple("Riz", 500L, 3), Triple(p.name, p.priceFcfa, p.stockQty))
            val c = app.database.clientDao().allOnce().single()
            assertEquals("Awa" to "0700", c.name to c.phone)
            val s = app.database.supplierDao().allOnce().single()
            assertEquals("Grossiste" to "lundi", s.name to s.note)
        }
    }

    @Test
    fun aFileOfAnotherFormatShowsAnErrorAndRestoresNothing() {
        val app = signIn("retail")
        // A PNG file, a format the restore cannot read.
        val png = pngFile("x.png")
        launchApp().use { sc ->
            rule.openTile("Importer / Exporter")
            rule.onNodeWithText("Sauvegarde JSON").performScrollTo().performClick()
            rule.onNodeWithText("Restaurer une sauvegarde JSON").performScrollTo().performClick()
            sc.pick(png)
            // Only the prefix is awaited; the text after it is not checked for this file.
            rule.awaitText("Restauration impossible : ")
            // JSON, but not a backup of this app.
            rule.onNodeWithText("Restaurer une sauvegarde JSON").performScrollTo().performClick()
            // Valid JSON, shaped unlike the app's backup.
            sc.pick(file(app, "o.json", """{"products":[{"name":"Riz","price":500}]}"""))
            rule.awaitText("Restauration impossible : Fichier de sauvegarde invalide.")
        }
        // Neither attempt wrote a product.
        assertTrue(runBlocking { app.database.productDao().allOnce() }.isEmpty())
    }
}
