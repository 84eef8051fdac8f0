/*
 * Drives the cloud account screen through one CloudUiState flow, which each action updates by
 * copying in loading, error and info flags. Sign-in, one-shot registration and the three-step
 * registration (account, e-mail check, establishment) all finish the same way. They save the
 * session in AuthStore, bind the local database to the returned establishment, store the business
 * type and subscription, rebuild the state from AuthStore, then ask SyncManager for a sync. The
 * step-1 e-mail and password are kept in memory, so the later registration steps do nothing until
 * registerAccount has succeeded. syncNow runs a manual push followed by an incremental pull.
 */
package com.jalriro.businessmanager.ui.cloud

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalriro.businessmanager.data.AuthStore
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.data.SyncManager
import com.jalriro.businessmanager.data.cloud.CloudApi

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CloudAccountViewModel(
    private val authStore: AuthStore,
    private val repository: PosRepository,
    private val syncManager: SyncManager,
    private val settings: SettingsStore
) : ViewModel() {

    /**
     * Seeded from AuthStore at construction, so a session saved earlier shows as logged in at
     * once.
     */
    private val _state = MutableStateFlow(snapshot())
    val state: StateFlow<CloudUiState> = _state
    /** Lignes locales pas encore envoyées au cloud. */
    val pendingCount: Flow<Int> = repository.pendingCount

    /**
     * Reads only AuthStore, so every other CloudUiState field gets its constructor default;
     * replacing the state with this drops loading, error, info and the registration step.
     */
    private fun snapshot() = CloudUiState(
        loggedIn = authStore.isLoggedIn(),
        establishmentName = authStore.establishmentName,
        userEmail = authStore.userEmail,
        trialEndsAt = authStore.trialEndsAt,
        plan = authStore.plan
    )

    /**
     * Clears the flag that registerAccount's later steps and register set to true after creating a
     * shop.
     */
    fun dismissTrial() {
        _state.value = _state.value.copy(justRegistered = false)
    }

    fun login(email: String, password: String, deviceName: String) {
        // Blank input returns without setting an error; the e-mail is trimmed but the password is
        // sent as typed.
        if (email.isBlank() || password.isBlank()) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val s = CloudApi.login(email.trim(), password, deviceName)
                // The session is saved before bindAccount, which may purge local data and reset
                // the sync cursor, so the sync requested at the end starts from cursor 0 on an
                // emptied base.
                authStore.save(s.token, s.establishmentUuid, s.establishmentName, s.userEmail, s.businessType)
                bindAccount(s.establishmentUuid, s.establishmentName)
                // A null or blank business type from the server leaves the stored setting
                // unchanged.
                s.businessType?.takeIf { it.isNotBlank() }?.let { settings.businessType = it }
                authStore.saveSubscription(s.trialEndsAt, s.plan)
                // A fresh snapshot also ends the loading state set above.
                _state.value = snapshot().copy(justRegistered = false)
                syncManager.requestSync()
            } catch (e: Exception) {
                // The server message is shown when present, otherwise a generic fallback.
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Échec de connexion")
            }
        }
    }

    /**
     * Base offline exclusive au compte cloud : une base locale ne peut contenir
     * qu'une seule empreinte. Si l'utilisateur se connecte à une AUTRE boutique,
     * on purge les données locales et on remet le curseur de synchro à zéro
     * avant de rebinder, sinon clients/ventes/produits de l'ancienne
     * boutique seraient repoussés vers la nouvelle. Un simple RE-login sur la
     * même boutique conserve le cache local (mode hors-ligne).
     */
    private suspend fun bindAccount(uuid: String?, name: String?) {
        // Compares nullable values, so two nulls count as the same shop. Example: bound "A" and
        // login returns "B" gives purge, cursor 0, then bind to "B".
        if (settings.boundEstablishmentUuid != uuid) {
            repository.clearLocalData()
            authStore.syncCursor = 0L
            settings.bindEstablishment(name, uuid)
        } else if (!name.isNullOrBlank()) {
            settings.shopName = name
        }
    }

    /** Étape 1 : compte utilisateur. Envoie le mail de confirmation puis passe
     *  en attente de vérification (l'e-mail doit être confirmé avant la suite). */
    fun registerAccount(
        firstName: String, lastName: String, email: String, phone: String, password: String
    ) {
        // Last name and phone may be blank; only first name, e-mail and password are required.
        if (firstName.isBlank() || email.isBlank() || password.isBlank()) return
        _state.value = _state.value.copy(loading = true, error = null, info = null)
        viewModelScope.launch {
            try {
                CloudApi.registerAccount(
                    firstName.trim(), lastName, email.trim(), phone, password
                )
                // Kept for checkVerification, resendVerification and createEstablishmentStep,
                // which return early while these are null.
                pendingEmail = email.trim()
                pendingPassword = password
                _state.value = _state.value.copy(
                    loading = false, registerStep = "verify", pendingEmail = email.trim()
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Échec de l'inscription")
            }
        }
    }

    // E-mail et mot de passe saisis à l'étape 1 (gardés en mémoire le temps du formulaire).
    private var pendingEmail: String? = null
    private var pendingPassword: String? = null

    fun checkVerification(deviceName: String) {
        // Before step 1 has succeeded there are no credentials, and the call does nothing.
        val email = pendingEmail ?: return
        val pw = pendingPassword ?: return
        // Ignores taps while a check is in flight, so status requests do not overlap.
        if (_state.value.checking) return
        _state.value = _state.value.copy(error = null, info = null, checking = true)
        viewModelScope.launch {
            try {
                val st = CloudApi.accountStatus(email, pw)
                when {
                    // Verified and already owning a shop: hands off to login, which sets its own
                    // loading flag and binds that shop.
                    st.verified && st.hasEstablishment -> {
                        _state.value = _state.value.copy(checking = false)
                        login(email, pw, deviceName)
                    }
                    // Verified but without a shop: moves the form to the establishment step.
                    st.verified ->
                        _state.value = _state.value.copy(checking = false, registerStep = "establishment")
                    else ->
                        _state.value = _state.value.copy(
                            checking = false,
                            info = "E-mail pas encore vérifié. Ouvrez le lien reçu puis réessayez."
                        )
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(checking = false, error = e.message ?: "Vérification impossible")
            }
        }
    }

    fun resendVerification() {
        val email = pendingEmail ?: return
        val pw = pendingPassword ?: return
        viewModelScope.launch {
            try {
                // There is no in-flight guard here, and a success sets info without clearing an
                // earlier error.
                CloudApi.resendVerification(email, pw)
                _state.value = _state.value.copy(info = "Lien de vérification renvoyé.")
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = e.message ?: "Renvoi impossible")
            }
        }
    }

    /**
     * Forgets the stored credentials and returns the form to step 1, so the later steps become
     * no-ops again.
     */
    fun resetRegister() {
        pendingEmail = null
        pendingPassword = null
        _state.value = _state.value.copy(registerStep = "account", pendingEmail = null, info = null, error = null)
    }

    /** Étape 3 : créer l'établissement. */
    fun createEstablishmentStep(
        shopName: String, type: String, city: String, phone: String, deviceName: String,
        referralCode: String = ""
    ) {
        val email = pendingEmail ?: return
        val pw = pendingPassword ?: return
        if (shopName.isBlank()) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                // Authenticates with the credentials stored in step 1 rather than a token.
                val s = CloudApi.createEstablishment(
                    email, pw, shopName.trim(), type, city, phone, deviceName, referralCode
                )
                authStore.save(s.token, s.establishmentUuid, s.establishmentName, s.userEmail, s.businessType)
                bindAccount(s.establishmentUuid, s.establishmentName)
                s.businessType?.takeIf { it.isNotBlank() }?.let { settings.businessType = it }
                authStore.saveSubscription(s.trialEndsAt, s.plan)
                // Credentials are cleared only after success, so a failed creation can be retried
                // without re-entering them.
                pendingEmail = null
                pendingPassword = null
                // justRegistered is true here, unlike login, so the screen can show the trial
                // until dismissTrial.
                _state.value = snapshot().copy(justRegistered = true)
                syncManager.requestSync()
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Échec de la création")
            }
        }
    }

    fun register(
        shopName: String,
        type: String,
        email: String,
        password: String,
        adminName: String,
        phone: String,
        city: String,
        deviceName: String,
        referralCode: String = ""
    ) {
        // Admin name, phone and city are optional and sent untrimmed.
        if (shopName.isBlank() || email.isBlank() || password.isBlank()) return
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            try {
                val s = CloudApi.register(
                    shopName.trim(), type, email.trim(), password,
                    adminName, phone, city, deviceName, referralCode
                )
                authStore.save(s.token, s.establishmentUuid, s.establishmentName, s.userEmail, s.businessType)
                bindAccount(s.establishmentUuid, s.establishmentName)
                s.businessType?.takeIf { it.isNotBlank() }?.let { settings.businessType = it }
                authStore.saveSubscription(s.trialEndsAt, s.plan)
                _state.value = snapshot().copy(justRegistered = true)
                syncManager.requestSync()
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = e.message ?: "Échec de l'inscription")
            }
        }
    }

    /**
     * Cycle complet : push (offline → cloud) puis pull (cloud → offline).
     * Le pull est incrémental via un curseur local.
     */
    fun syncNow() {
        // Without a stored token there is nothing to sync, and no message is shown.
        val token = authStore.token ?: return
        // Prevents a second cycle from starting while one is running.
        if (_state.value.syncing) return
        _state.value = _state.value.copy(syncing = true, syncMessage = null, syncError = null)
        viewModelScope.launch {
            try {
                val up = repository.pushToCloud(token)
                // The pull uses the cursor from before this run.
                val down = repository.pullFromCloud(token, authStore.syncCursor)
                // Advanced only after both calls succeed; on an exception the cursor stays, so the
                // next pull restarts from the same point.
                authStore.syncCursor = down.serverTime
                val recu = buildString {
                    append("Reçu : ${down.products} produit(s), ${down.clients} client(s), ")
                    append("${down.suppliers} fournisseur(s), ${down.sales} vente(s), ")
                    append("${down.openOrders} cmd ouverte(s), ${down.promotions} promo(s), ${down.invoices} facture(s)")
                    // Deletions are mentioned only when non-zero, e.g. "… 0 facture(s), 2
                    // suppression(s)." versus "… 0 facture(s).".
                    if (down.deleted > 0) append(", ${down.deleted} suppression(s)")
                    append(".")
                }
                // The final message joins the sent counts with the received text, e.g. "Envoyé : 1
                // produit(s), … Reçu : 3 produit(s), …".
                _state.value = _state.value.copy(
                    syncing = false,
                    syncMessage = "Envoyé : ${up.products} produit(s), ${up.clients} client(s), " +
                        "${up.suppliers} fournisseur(s), ${up.sales} vente(s), ${up.openOrders} cmd ouverte(s), " +
                        "${up.promotions} promo(s), ${up.invoices} facture(s). $recu"
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(syncing = false, syncError = e.message ?: "Échec de la synchronisation")
            }
        }
    }

    fun logout() {
        // Only AuthStore is cleared; the bound establishment and local data stay, so a later login
        // to the same shop keeps the offline cache, while another shop triggers the purge in
        // bindAccount.
        authStore.clear()
        _state.value = snapshot()
    }

    fun clearError() {
        // Leaves info and syncError untouched.
        _state.value = _state.value.copy(error = null)
    }
}
