/*
 * Drives the product screens through the Compose UI under Robolectric and checks the results in
 * the Room database of the signed-in app. The first test takes one product through its whole life:
 * required-field checks, a picked photo, a unit chip, a typed barcode replaced by a scan result, a
 * new category, saving, showing up in a new sale, a price edit and deletion. The second test signs
 * in as each shop type in turn and checks which item types and barcode field the new-product form
 * offers. The field and button helpers narrow a label down to the node that takes text or clicks.
 */
package com.jalriro.businessmanager.ui.products

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.google.zxing.client.android.Intents
import com.jalriro.businessmanager.ui.ProductTypes
import com.jalriro.businessmanager.ui.awaitText
import com.jalriro.businessmanager.ui.launchApp
import com.jalriro.businessmanager.ui.pick
import com.jalriro.businessmanager.ui.pngFile
import com.jalriro.businessmanager.ui.signIn
import com.jalriro.businessmanager.ui.tab
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Produits tab and its form, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ProductFormTest {
    /**
     * An empty rule starts no activity and sets no content; each test launches the app itself, and
     * the rule only finds and drives its nodes.
     */
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Matching on text alone could also hit a chip or button with the same words; requiring the
     * set-text action keeps only the editable field.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    /**
     * The click action is required in the same way, so « Supprimer » as a button is kept apart
     * from the icon found by content description.
     */
    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())

    @Test
    fun aProductWithPhotoUnitCategoryAndScannedCodeIsListedSoldEditedAndDeleted() {
        // The returned app is kept so the saved product can be read straight from its database
        // further down.
        val app = signIn("retail")
        val picture = pngFile("savon.png", 900, 300)
        // The scenario is closed by use when the test ends, and it is also how the picker and the
        // scanner started from the activity get answered.
        launchApp().use { scenario ->
            rule.tab("Produits").performClick()
            rule.onNodeWithContentDescription("Nouveau produit").performClick()
            // Neither a name alone nor a price alone can be saved.
            field("Name *").performTextInput("Savon")
            button("Add Product").assertIsNotEnabled()
            field("Name *").performTextClearance()
            field("Price (FCFA) *").performTextInput("500")
            button("Add Product").assertIsNotEnabled()
            // The name is typed again after its clearance, so both required fields now hold a
            // value.
            field("Name *").performTextInput("Savon")
            button("Add Product").assertIsEnabled()

            rule.onNodeWithText("Add photo").performClick()
            // With « Retirer » present right after the pick, the form holds the photo.
            scenario.pick(picture)
            rule.onNodeWithText("Retirer").assertExists()
            // The focused name field keeps itself in view, so the chip is tapped through its click action.
            rule.onNodeWithText("Weight (kg)").performSemanticsAction(SemanticsActions.OnClick)
            // The « 123 » typed here is later replaced by the scan result: the saved barcode
            // checked below is the scanned code.
            field("Barcode / SKU").performScrollTo().performTextInput("123")
            rule.onNodeWithContentDescription("Scan barcode").performScrollTo().performClick()
            scenario.onActivity {
                // Robolectric records the scanner launch; sending its own intent back with
                // RESULT_OK and the scan extra is how the form receives the code.
                val scan = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "3017620422003"))
            }
            // « New » gives a free-text category field instead of an existing category.
            rule.onNodeWithText("New").performScrollTo().performClick()
            field("New category").performScrollTo().performTextInput("Hygiène")
            button("Add Product").performScrollTo().performClick()

            // The form closes once Room has written the product; until then its name field shows « Savon ».
            rule.awaitText("500 FCFA / kg")
            // single() fails if no product or more than one was written, so a double save would
            // also fail here.
            val saved = runBlocking { app.database.productDao().allOnce() }.single()
            assertEquals(listOf("Savon", "Hygiène", "3017620422003", "kg"), listOf(saved.name, saved.category, saved.barcode, saved.unit))
            // photoPath must be non-null and point at a file that holds bytes, not just a recorded
            // path.
            assertTrue(File(saved.photoPath!!).length() > 0)

            rule.tab("Ventes").performClick()
            button("Nouvelle vente").performClick()
            // The new product must be offered in a sale; back then leaves the sale screen before
            // the product is reopened from Produits.
            rule.awaitText("Savon")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

            rule.tab("Produits").performClick()
            rule.onNodeWithText("Savon").performClick()
            // The form loads the product from Room before it takes edits.
            rule.awaitText("Savon")
            // Cleared first, because performTextInput adds to what the field holds; « 750 » alone
            // must replace « 500 ».
            field("Price (FCFA) *").performTextClearance()
            field("Price (FCFA) *").performTextInput("750")
            button("Save Changes").performScrollTo().performClick()
            rule.awaitText("750 FCFA / kg")

            // The first « Supprimer » is the icon, found by content description; the second is the
            // confirming button.
            rule.onNodeWithContentDescription("Supprimer").performClick()
            button("Supprimer").performClick()
            rule.awaitText("Aucun produit. Appuyez sur + pour en ajouter.")
            // The empty-list text is not taken as proof on its own; the table must be empty too.
            assertTrue(runBlocking { app.database.productDao().allOnce() }.isEmpty())
        }
    }

    @Test
    fun eachShopTypeOffersItsOwnItemTypes() {
        // Restaurant: drinks, meals and other, none with a barcode; service: services only.
        signIn("restaurant")
        launchApp().use {
            rule.tab("Produits").performClick()
            rule.onNodeWithContentDescription("Nouveau produit").performClick()
            // The expected types come from ProductTypes itself, so the test follows its list for
            // the restaurant shop.
            ProductTypes.available("restaurant").forEach { rule.onNodeWithText(ProductTypes.label(it)).assertExists() }
            field("Barcode / SKU").assertDoesNotExist()
        }
        // Signing in again before each launch switches the shop type; each launch is closed before
        // the next sign-in.
        signIn("service")
        launchApp().use {
            // More than one selectable node reads « Prestations » here, and index 1 taps the
            // second one instead of going through rule.tab.
            rule.onAllNodes(hasText("Prestations") and isSelectable())[1].performClick()
            rule.onNodeWithContentDescription("Nouveau produit").performClick()
            rule.onNodeWithText("Item Type").assertDoesNotExist()
            rule.onNodeWithText("Services have no physical stock or barcode.").assertExists()
        }
        // Retail sells physical goods only: no type choice, the barcode field straight away.
        signIn("retail")
        launchApp().use {
            rule.tab("Produits").performClick()
            rule.onNodeWithContentDescription("Nouveau produit").performClick()
            rule.onNodeWithText("Item Type").assertDoesNotExist()
            field("Barcode / SKU").assertExists()
        }
    }
}
