/*
 * Signs in for a shop type through signIn, launches MainActivity with launchApp and walks the
 * tabbed shell, the « Plus » tiles and the dashboard. The empty compose rule owns no activity; it
 * finds the composition of whichever activity launchApp started. Tabs are told apart from other
 * text by being selectable, through the tab helper, and a page counts as full-screen when the «
 * Plus » tab is no longer in the tree. Each launched scenario is closed by use before the next
 * sign-in.
 */
package com.jalriro.businessmanager.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalriro.businessmanager.data.CartLine
import com.jalriro.businessmanager.data.PaymentInput
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.recordSale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The tabbed shell: tabs per shop type, the « Plus » tiles, the dashboard. */
@RunWith(RobolectricTestRunner::class)
class PosShellTest {
    /**
     * Has no activity of its own, so it follows the one launchApp starts.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun tabsAndTilesFollowTheBusinessType() {
        // type to (tiles shown at the top of « Plus », tiles absent)
        val cases = mapOf(
            "retail" to (listOf("Listes de courses") to listOf("Commandes en cours", "Serveurs", "Cuisine")),
            "restaurant" to (listOf("Commandes en cours", "Serveurs", "Cuisine", "Zones", "Soirées spéciales") to listOf("Dossiers")),
            "service" to (listOf("Dossiers", "Intervenants") to listOf("Cuisine", "Zones", "Soirées spéciales")),
        )
        for ((type, tiles) in cases) {
            signIn(type)
            launchApp().use {
                // The sales and products labels come from Lexicon per type; counting each distinct
                // label lets two tabs share a name.
                val labels = listOf("Accueil", Lexicon.sales(type), "Caisse", Lexicon.products(type), "Plus")
                labels.distinct().forEach { l ->
                    rule.onAllNodes(hasText(l) and isSelectable()).assertCountEquals(labels.count { it == l })
                }
                for (i in labels.indices) {
                    // Clicks the first selectable node with the label, which is the tab itself.
                    rule.onAllNodes(hasText(labels[i]) and isSelectable())[0].performClick()
                    // The top bar repeats the tab's label.
                    val shown = rule.onAllNodesWithText(labels[i]).fetchSemanticsNodes().size
                    // More nodes than tabs carry the label, so something outside the tab bar shows
                    // it too.
                    assertTrue(labels[i], shown > labels.count { it == labels[i] })
                }
                tiles.first.forEach { rule.onNodeWithText(it).assertExists() }
                tiles.second.forEach { rule.onNodeWithText(it).assertDoesNotExist() }
            }
        }
    }

    @Test
    fun everyPlusTileOpensItsScreenAndBackReturns() {
        signIn("restaurant")
        val tiles = listOf(
            "Commandes en cours", "Serveurs", "Cuisine", "Zones", "Soirées spéciales", "Listes de courses",
            "Clients", "Chiffre d'affaires", "Fournisseurs", "Bons de commande", "Bordereaux de livraison",
            "Promotions", "Facturation", "Synchronisation", "Importer / Exporter", "Abonnement", "Réglages",
        )
        // One activity for every tile, so each back press has to bring the shell back before the
        // next tile opens.
        launchApp().use { sc ->
            for (tile in tiles) {
                rule.openTile(tile)
                // A full-screen page replaced the tabbed shell.
                rule.tab("Plus").assertDoesNotExist()
                sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                rule.tab("Plus").assertExists()
            }
        }
    }

    @Test
    fun dashboardShowsTodaysSalesAndOpensWhatItsButtonsName() {
        val app = signIn("retail")
        runBlocking {
            // Stock 3 at 1 500; the sale of 2 makes 3 000 and leaves 1 in stock.
            val id = app.repository.saveProduct(Product(name = "Riz", priceFcfa = 1500, stockQty = 3))
            val riz = app.database.productDao().allOnce().first { it.id == id }
            recordSale(app.repository, listOf(CartLine(riz, 2)), 0, listOf(PaymentInput("especes", 3000)), null, null, 0)
        }
        launchApp().use {
            // Today's figures and the catalogue reach the dashboard through separate Room flows.
            listOf(formatFcfa(3000), "Ventes : 1", "Produits : 1", "Stock bas : 1").forEach { rule.awaitText(it) }
            // The dashboard scrolls, so the button is brought into view before the click.
            rule.onNodeWithText("Enregistrer un client").performScrollTo().performClick()
            rule.tab("Plus").assertDoesNotExist()
            it.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
            // hasClickAction picks the button among nodes showing this text.
            rule.onNode(hasText("Nouvelle vente") and androidx.compose.ui.test.hasClickAction()).performScrollTo().performClick()
            // The retail sale screen, titled by String.label().
            rule.onNodeWithText("Nouvelle vente").assertExists()
            rule.tab("Plus").assertDoesNotExist()
        }
    }
}
