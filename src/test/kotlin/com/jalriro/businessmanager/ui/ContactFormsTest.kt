/*
 * Renders ClientsScreen alone inside MainActivity with a ClientsViewModel from
 * appViewModelFactory, and checks that « Enregistrer » is enabled only once the name field holds
 * something other than spaces.
 */
package com.jalriro.businessmanager.ui

import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.ui.clients.ClientsScreen
import com.jalriro.businessmanager.ui.clients.ClientsViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client form refuses a blank name. */
@RunWith(RobolectricTestRunner::class)
class ContactFormsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun blankClientNameIsRefused() {
        // The activity is the owner, so the view model lives as long as the activity.
        val vm = ViewModelProvider(rule.activity, appViewModelFactory)[ClientsViewModel::class.java]
        // setContent replaces the activity's whole UI with this one screen.
        rule.runOnUiThread { rule.activity.setContent { ClientsScreen(viewModel = vm, onBack = {}) } }
        rule.onNodeWithContentDescription("Ajouter").performClick()
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        // Three spaces still leave the button disabled, so the check ignores blanks.
        rule.onNodeWithText("Nom *").performTextInput("   ")
        rule.onNodeWithText("Enregistrer").assertIsNotEnabled()
        // performTextInput appends, so the field now reads three spaces then a name.
        rule.onNodeWithText("Nom *").performTextInput("Awa")
        rule.onNodeWithText("Enregistrer").assertIsEnabled()
    }

}
