/*
 * Picks the top-level screen from a persisted onboarding flag and the cloud account state. The
 * checks run in a fixed order: onboarding, then login, then trial offers, then the point of sale.
 * A change in the view model's state recomposes this function and switches the screen.
 */
package com.jalriro.businessmanager.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.ui.auth.AuthGateScreen
import com.jalriro.businessmanager.ui.cloud.CloudAccountViewModel
import com.jalriro.businessmanager.ui.onboarding.OnboardingScreen
import com.jalriro.businessmanager.ui.subscription.TrialOffersScreen

/** Navigation de haut niveau : onboarding → connexion → offres d'essai
 *  (seulement juste après l'inscription) → POS. */
@Composable
fun AppRoot() {
    val context = LocalContext.current
    // `remember` keeps a single `SettingsStore` across recompositions.
    val settings = remember { SettingsStore(context) }
    // Seeded once from storage; `rememberSaveable` keeps the value across configuration changes.
    // `onDone` sets both the stored flag and this state, so the screen changes at once without
    // re-reading storage.
    var onboardingSeen by rememberSaveable { mutableStateOf(settings.onboardingSeen) }
    val cloudVm: CloudAccountViewModel = viewModel(factory = appViewModelFactory)
    // Each new account state recomposes this function.
    val state by cloudVm.state.collectAsState()

    // Order matters: a logged-out user who has not seen onboarding still gets onboarding first.
    // The trial offers appear only while `justRegistered` is true.
    when {
        !onboardingSeen -> OnboardingScreen(
            onDone = {
                settings.onboardingSeen = true
                onboardingSeen = true
            }
        )
        !state.loggedIn -> AuthGateScreen(cloudVm)
        state.justRegistered -> TrialOffersScreen(
            state = state,
            onContinue = { cloudVm.dismissTrial() },
        )
        else -> PosApp()
    }
}
