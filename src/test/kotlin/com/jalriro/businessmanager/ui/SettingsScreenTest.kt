/*
 * Goes through « Réglages » in the launched app: picks and removes a logo, fills shop fields and
 * opening hours, saves, then reads the values back from settingsStore, the reopened form and the
 * dashboard. Logo picks are answered by pick, which feeds a PNG made by pngFile to the picker the
 * screen started. The last part picks an 8-pixel logo and saves it, then shows a 16-pixel one
 * without saving, to check that only a save replaces the stored file. settingsStore is read right
 * after the save click with no wait.
 */
package com.jalriro.businessmanager.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.ui.settings.OpeningHours
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** « Réglages », reached from the « Plus » tab. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun settingsAreSavedReadBackAndShownOnTheDashboard() {
        val app = signIn("retail")
        // An 8 × 8 PNG in the cache directory.
        val png = pngFile("pick.png")
        launchApp().use { sc ->
            rule.openTile("Réglages")
            rule.onNodeWithText("Choisir un logo").performClick()
            sc.pick(png)
            rule.onNodeWithContentDescription("Logo").assertExists()
            // The picked logo is removed before saving, so logoPath ends up null.
            rule.onNodeWithText("Retirer le logo").performClick()
            rule.onNodeWithContentDescription("Aucun logo").assertExists()
            rule.onNode(hasText("Nom de la boutique") and hasSetTextAction()).performTextInput("Chez Ami")
            rule.onNode(hasText("Téléphone") and hasSetTextAction()).performTextInput("97 00 00 00")
            rule.onNode(hasText("RCCM") and hasSetTextAction()).performScrollTo().performTextInput("RB-123")
            // The first two toggles are the days the parsed hours later show open, Monday and
            // Tuesday.
            rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
            rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
            // The second « À » field is Tuesday's closing time, read back as 20:00.
            rule.onAllNodes(hasText("À") and hasSetTextAction())[1].performScrollTo().performTextReplacement("20:00")
            rule.onNodeWithText("Enregistrer").performScrollTo().performClick()

            val s = app.settingsStore
            assertEquals(listOf("Chez Ami", "97 00 00 00", "RB-123"), listOf(s.shopName, s.phone, s.rccm))
            assertNull(s.logoPath)
            // Saving marks the establishment details as changed.
            assertTrue(s.establishmentDirty)
            val hours = OpeningHours.parse(s.openingHoursJson)
            assertEquals(listOf("mon", "tue"), hours.filterValues { it.open }.keys.toList())
            assertEquals("20:00", hours.getValue("tue").to)

            // Reopening shows the saved shop name in the form.
            rule.openTile("Réglages")
            rule.onNode(hasText("Chez Ami") and hasSetTextAction()).assertExists()
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The dashboard shows the saved shop name too.
            rule.tab("Accueil").performClick()
            rule.onNodeWithText("Chez Ami").assertExists()

            // Another logo picked over a saved one shows at once; leaving without Save keeps the saved one.
            rule.openTile("Réglages")
            rule.onNodeWithText("Choisir un logo").performClick()
            // This 8-pixel logo is saved and becomes the stored file.
            sc.pick(pngFile("small.png", 8, 8))
            rule.onNodeWithText("Enregistrer").performScrollTo().performClick()
            rule.openTile("Réglages")
            rule.onNodeWithText("Choisir un logo").performClick()
            sc.pick(pngFile("big.png", 16, 16))
            // The 16-pixel pick shows at once, before any save.
            assertEquals(16, rule.onNodeWithContentDescription("Logo").fetchSemanticsNode().size.width)
            sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // Leaving by back without saving keeps the 8-pixel file on disk.
            assertEquals(8, BitmapFactory.decodeFile(s.logoPath).width)
        }
    }
}
