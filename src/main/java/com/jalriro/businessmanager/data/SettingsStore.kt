/*
 * Keeps the business profile and device settings in one private SharedPreferences file. Each
 * property reads its key on every access and writes through apply(). Unset strings read as empty,
 * while the logo path and bound uuid read as null. Establishment edits are tracked by a dirty flag
 * plus a timestamp, and binding rewrites several keys in one edit.
 */
package com.jalriro.businessmanager.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Local business-profile store (shop name, phone, address, logo path).
 */
class SettingsStore(context: Context) {

    /**
     * The application context keeps the store from holding a short-lived context; the file name
     * must stay fixed or saved settings are no longer found.
     */
    private val prefs = context.applicationContext.getSharedPreferences("hbm_settings", Context.MODE_PRIVATE)

    /**
     * apply() updates memory at once and saves to disk in the background, so a read right after a
     * write already sees the new value.
     */
    var shopName: String
        get() = prefs.getString(KEY_NAME, "") ?: ""
        set(v) = prefs.edit().putString(KEY_NAME, v).apply()

    var phone: String
        get() = prefs.getString(KEY_PHONE, "") ?: ""
        set(v) = prefs.edit().putString(KEY_PHONE, v).apply()

    var address: String
        get() = prefs.getString(KEY_ADDRESS, "") ?: ""
        set(v) = prefs.edit().putString(KEY_ADDRESS, v).apply()

    /**
     * Assigning null removes the key, so the getter returns null again.
     */
    var logoPath: String?
        get() = prefs.getString(KEY_LOGO, null)
        set(v) = prefs.edit().putString(KEY_LOGO, v).apply()

    // ——— Full establishment details ———
    var city: String
        get() = prefs.getString(KEY_CITY, "") ?: ""
        set(v) = prefs.edit().putString(KEY_CITY, v).apply()

    var country: String
        get() = prefs.getString(KEY_COUNTRY, "") ?: ""
        set(v) = prefs.edit().putString(KEY_COUNTRY, v).apply()

    var ifu: String
        get() = prefs.getString(KEY_IFU, "") ?: ""
        set(v) = prefs.edit().putString(KEY_IFU, v).apply()

    var rccm: String
        get() = prefs.getString(KEY_RCCM, "") ?: ""
        set(v) = prefs.edit().putString(KEY_RCCM, v).apply()

    /** Opening hours serialised as a JSON string. */
    var openingHoursJson: String
        get() = prefs.getString(KEY_HOURS, "") ?: ""
        set(v) = prefs.edit().putString(KEY_HOURS, v).apply()

    /** Flags the local establishment details as changed. */
    var establishmentDirty: Boolean
        get() = prefs.getBoolean(KEY_ESTAB_DIRTY, false)
        set(v) = prefs.edit().putBoolean(KEY_ESTAB_DIRTY, v).apply()

    var establishmentUpdatedAt: Long
        get() = prefs.getLong(KEY_ESTAB_UPDATED, 0L)
        set(v) = prefs.edit().putLong(KEY_ESTAB_UPDATED, v).apply()

    fun markEstablishmentDirty() {
        // Flag and timestamp share one editor, so they are applied together rather than as two
        // separate writes.
        prefs.edit().putBoolean(KEY_ESTAB_DIRTY, true).putLong(KEY_ESTAB_UPDATED, System.currentTimeMillis()).apply()
    }

    /** UUID of the online establishment this device is bound to, or null when unbound. */
    var boundEstablishmentUuid: String?
        get() = prefs.getString(KEY_BOUND, null)
        set(v) = prefs.edit().putString(KEY_BOUND, v).apply()

    /** Defaults to "retail". */
    var businessType: String
        get() = prefs.getString(KEY_TYPE, "retail") ?: "retail"
        set(v) = prefs.edit().putString(KEY_TYPE, v).apply()

    /**
     * Binds this device to an online establishment: stores its name and uuid, and clears the phone,
     * address and logo.
     */
    fun bindEstablishment(name: String?, uuid: String?) {
        // All changes apply together; a null name is stored as empty, a null uuid removes the
        // binding, and city, country, ifu, rccm, hours and the dirty flag stay untouched.
        prefs.edit()
            .putString(KEY_NAME, name ?: "")
            .remove(KEY_PHONE)
            .remove(KEY_ADDRESS)
            .remove(KEY_LOGO)
            .putString(KEY_BOUND, uuid)
            .apply()
    }

    var onboardingSeen: Boolean
        get() = prefs.getBoolean(KEY_ONBOARDING, false)
        set(v) = prefs.edit().putBoolean(KEY_ONBOARDING, v).apply()

    /**
     * ifBlank treats whitespace-only names as missing too, so "  " yields the fixed fallback.
     */
    fun displayName(): String = shopName.ifBlank { "Horizons Business Manager" }

    /**
     * These strings are the stored key names; changing one leaves data saved under the old key
     * unread.
     */
    private companion object {
        const val KEY_NAME = "shop_name"
        const val KEY_PHONE = "phone"
        const val KEY_ADDRESS = "address"
        const val KEY_LOGO = "logo_path"

        // extended establishment
        const val KEY_CITY = "city"
        const val KEY_COUNTRY = "country"
        const val KEY_IFU = "ifu"
        const val KEY_RCCM = "rccm"
        const val KEY_HOURS = "opening_hours"
        const val KEY_ESTAB_DIRTY = "estab_dirty"
        const val KEY_ESTAB_UPDATED = "estab_updated"
        const val KEY_BOUND = "bound_establishment_uuid"
        const val KEY_TYPE = "business_type"
        const val KEY_ONBOARDING = "onboarding_seen"
    }
}
