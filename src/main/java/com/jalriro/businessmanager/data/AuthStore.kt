/*
 * Stores the login session, sync cursor and subscription state in a private SharedPreferences
 * file. Each property reads the file again on every access, so it always reflects the latest
 * write. Writes use apply, which updates memory at once and saves to disk in the background.
 */
package com.jalriro.businessmanager.data

import android.content.Context

/** Session de connexion, persistée en SharedPreferences. */
class AuthStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("hbm_auth", Context.MODE_PRIVATE)

    val token: String? get() = prefs.getString(KEY_TOKEN, null)
    val establishmentName: String? get() = prefs.getString(KEY_ESTAB, null)
    val userEmail: String? get() = prefs.getString(KEY_EMAIL, null)
    val establishmentUuid: String? get() = prefs.getString(KEY_UUID, null)
    /** Type d'établissement. */
    val businessType: String? get() = prefs.getString(KEY_TYPE, null)
    // Curseur de synchronisation, persisté pour survivre aux redémarrages.
    var syncCursor: Long
        get() = prefs.getLong(KEY_CURSOR, 0L)
        set(value) = prefs.edit().putLong(KEY_CURSOR, value).apply()

    // --- État d'abonnement ---
    /** Fin de période d'essai ; 0 par défaut. */
    val trialEndsAt: Long get() = prefs.getLong(KEY_TRIAL, 0L)
    /** Plan tarifaire ; null s'il n'est pas renseigné. */
    val plan: String? get() = prefs.getString(KEY_PLAN, null)

    /**
     * A null plan removes the stored key, so plan then reads null.
     */
    fun saveSubscription(trialEndsAt: Long, plan: String?) {
        prefs.edit().putLong(KEY_TRIAL, trialEndsAt).putString(KEY_PLAN, plan).apply()
    }

    /**
     * A null, empty or whitespace-only token counts as logged out.
     */
    fun isLoggedIn(): Boolean = !token.isNullOrBlank()

    /**
     * Each null argument removes its key instead of keeping the old value, so a new session never
     * inherits fields from the previous one.
     */
    fun save(token: String, uuid: String?, estab: String?, email: String?, type: String?) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_UUID, uuid)
            .putString(KEY_ESTAB, estab)
            .putString(KEY_EMAIL, email)
            .putString(KEY_TYPE, type)
            .apply()
    }

    /**
     * This also wipes syncCursor and the subscription fields, which then read back as 0 and null.
     */
    fun clear() = prefs.edit().clear().apply()

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_UUID = "establishment_uuid"
        const val KEY_ESTAB = "establishment_name"
        const val KEY_EMAIL = "user_email"
        const val KEY_TYPE = "business_type"
        const val KEY_CURSOR = "sync_cursor"
        const val KEY_TRIAL = "trial_ends_at"
        const val KEY_PLAN = "plan"
    }
}
