package com.jalriro.businessmanager.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.jalriro.businessmanager.HbmApp
import com.jalriro.businessmanager.MainActivity
import com.jalriro.businessmanager.data.cloud.CloudApi
import com.jalriro.businessmanager.stubs.CloudStub
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start as a new user meets it: onboarding, the sign-in gate, registering in three steps. */
@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val stub = CloudStub().start().also { CloudApi.baseUrl = it.baseUrl }

    @After
    fun stopStub() = stub.stop()

    private fun settle() = repeat(6) { rule.waitForIdle(); Thread.sleep(100) }
    private fun <T : SemanticsNodeInteraction> T.seen() = apply { runCatching { performScrollTo() } }
    private fun click(text: String) { rule.onNodeWithText(text).seen().performClick(); settle() }
    private fun type(label: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(label)).seen().performTextInput(value)
    private fun shown(text: String) = rule.onNodeWithText(text).assertIsDisplayed()
    private fun absent(text: String) = assertTrue(rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty())

    @Test
    fun firstLaunchShowsOnboardingThenGate_wrongPasswordShowsServerError() {
        shown("Vendez en quelques secondes")
        click("Suivant")
        shown("Suivez votre stock")
        click("Passer")
        shown("Se connecter")
        runBlocking { CloudApi.registerAccount("Awa", null, "awa@example.com", null, "secret") }
        type("E-mail", "awa@example.com")
        type("Mot de passe", "wrong")
        click("Se connecter")
        shown("E-mail ou mot de passe incorrect.")
    }

    @Test
    fun registerInThreeStepsShowsTrialOffersThenPosApp() {
        click("Passer")
        click("Créer un compte")
        type("Prénom", "Awa")
        type("E-mail", "awa@example.com")
        type("Mot de passe", "secret")
        click("Créer mon compte")
        shown("Étape 2 sur 3 : vérifiez votre e-mail")
        click("J'ai vérifié mon e-mail")
        shown("E-mail pas encore vérifié. Ouvrez le lien reçu puis réessayez.")
        // The e-mail's link is opened, then the app is handed hbmapp://verified.
        URL(stub.verificationLink("awa@example.com")).readBytes()
        rule.activityRule.scenario.onActivity {
            InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse("hbmapp://verified")))
        }
        settle()
        shown("Étape 3 sur 3 : votre établissement")
        type("Nom de l'établissement", "Chez Awa")
        click("Bar / Restaurant")
        click("Créer l'établissement")
        shown("Il vous reste 7 jours d'essai.")
        click("Utiliser l'application")
        absent("Utiliser l'application")
        absent("Se connecter")
        val app = rule.activity.application as HbmApp
        assertEquals("restaurant", app.settingsStore.businessType)
        assertEquals(app.authStore.establishmentUuid, app.settingsStore.boundEstablishmentUuid)
        // What a second launch reads: onboarding seen, a session; the offers come only after registering.
        assertTrue(app.settingsStore.onboardingSeen && app.authStore.isLoggedIn())
    }
}
