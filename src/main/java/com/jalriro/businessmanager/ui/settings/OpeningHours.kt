package com.jalriro.businessmanager.ui.settings

import org.json.JSONObject

/**
 * Horaires d'ouverture, sérialisés sous forme
 * `{"mon":{"closed":false,"open":"11:30","close":"22:30"},...}`.
 */
object OpeningHours {
    val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    val LABELS = mapOf("mon" to "Lundi", "tue" to "Mardi", "wed" to "Mercredi", "thu" to "Jeudi",
        "fri" to "Vendredi", "sat" to "Samedi", "sun" to "Dimanche")

    /** Parse tolérant : JSON invalide ignoré, jour absent = fermé, heures vides = 08:00–18:00. */
    fun parse(json: String): Map<String, DayHours> {
        // Blank or malformed JSON becomes an empty object, so every day comes back closed.
        val obj = try { if (json.isBlank()) JSONObject() else JSONObject(json) } catch (e: Exception) { JSONObject() }
        return DAYS.associateWith { d ->
            val day = obj.optJSONObject(d)
            if (day == null) DayHours(false, "08:00", "18:00")
            else DayHours(
                open = !day.optBoolean("closed", false),
                from = day.optString("open", "08:00").ifBlank { "08:00" },
                to = day.optString("close", "18:00").ifBlank { "18:00" })
        }
    }

    fun toJson(map: Map<String, DayHours>): String {
        val obj = JSONObject()
        for (d in DAYS) {
            // Days missing from the map are omitted; parse reads them back as closed.
            val h = map[d] ?: continue
            obj.put(d, JSONObject().apply {
                put("closed", !h.open)
                // Closed days keep only the flag; parse restores 08:00–18:00, so their hours are
                // lost in a round trip.
                if (h.open) { put("open", h.from); put("close", h.to) }
            })
        }
        return obj.toString()
    }
}
