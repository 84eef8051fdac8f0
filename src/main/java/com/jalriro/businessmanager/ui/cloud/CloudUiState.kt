package com.jalriro.businessmanager.ui.cloud

/**
 * All defaults together form the initial state: logged out, not loading or syncing, no messages.
 */
data class CloudUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val loggedIn: Boolean = false,
    val establishmentName: String? = null,
    val userEmail: String? = null,
    val syncing: Boolean = false,
    val syncMessage: String? = null,
    val syncError: String? = null,
    val justRegistered: Boolean = false,
    // Fin de l'essai + abonnement.
    val trialEndsAt: Long = 0,
    val plan: String? = null,
    // Étape d'inscription (« account » au départ).
    val registerStep: String = "account",
    val pendingEmail: String? = null,
    // Message d'information neutre.
    val info: String? = null,
    // Un contrôle est en cours.
    val checking: Boolean = false,
)
