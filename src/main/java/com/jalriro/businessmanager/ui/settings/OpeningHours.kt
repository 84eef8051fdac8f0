/*
 * Stores weekly opening hours as a JSON object keyed by day code and lets the user edit them in
 * Compose. The editor parses the incoming string on every recomposition and shows one row per
 * entry in DAYS. On any toggle or keystroke it builds an updated map, serializes it with toJson
 * and passes the string to onChange. It keeps no state of its own, so the caller must pass the new
 * string back for the change to appear.
 */
package com.jalriro.businessmanager.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * Horaires d'ouverture en **JSON**.
 * `{"mon":{"open":true,"from":"08:00","to":"18:00"},"sat":{"open":false}, ...}`
 */
object OpeningHours {
    /**
     * Sets both the row order in the editor and the only keys toJson writes.
     */
    val DAYS = listOf("mon", "tue", "wed", "thu", "fri", "sat", "sun")
    val LABELS = mapOf(
        "mon" to "Lundi", "tue" to "Mardi", "wed" to "Mercredi", "thu" to "Jeudi",
        "fri" to "Vendredi", "sat" to "Samedi", "sun" to "Dimanche",
    )

    /**
     * Returns an empty map for null, blank or malformed input. It also returns an empty map if any
     * key's value is not an object, because getJSONObject throws and the catch discards every day.
     * Missing fields default to closed, 08:00 to 18:00, and keys outside DAYS are kept.
     */
    fun parse(json: String?): Map<String, DayHours> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val root = JSONObject(json)
            root.keys().asSequence().associate { day ->
                val o = root.getJSONObject(day)
                day to DayHours(
                    open = o.optBoolean("open", false),
                    from = o.optString("from", "08:00"),
                    to = o.optString("to", "18:00"),
                )
            }
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * Omits days missing from the map and drops keys not in DAYS, so the first edit through the
     * editor discards such keys.
     */
    fun toJson(hours: Map<String, DayHours>): String {
        val root = JSONObject()
        for (day in DAYS) {
            val h = hours[day] ?: continue
            root.put(day, JSONObject().apply {
                put("open", h.open)
                put("from", h.from)
                put("to", h.to)
            })
        }
        return root.toString()
    }
}

/** Éditeur "Horaires d'ouverture" : un toggle + de-à par jour. */
@Composable
fun OpeningHoursEditor(json: String, onChange: (String) -> Unit) {
    val hours = OpeningHours.parse(json)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OpeningHours.DAYS.forEach { day ->
            val h = hours[day] ?: DayHours(open = false, from = "08:00", to = "18:00")
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    OpeningHours.LABELS[day] ?: day,
                    modifier = Modifier.width(78.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Switch(
                    checked = h.open,
                    onCheckedChange = { onChange(OpeningHours.toJson(hours + (day to h.copy(open = it)))) },
                )
                if (h.open) {
                    // The text is not checked against HH:MM; whatever is typed is stored as is.
                    OutlinedTextField(
                        value = h.from,
                        onValueChange = { onChange(OpeningHours.toJson(hours + (day to h.copy(from = it)))) },
                        modifier = Modifier.width(88.dp), label = { Text("De") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = h.to,
                        onValueChange = { onChange(OpeningHours.toJson(hours + (day to h.copy(to = it)))) },
                        modifier = Modifier.width(88.dp), label = { Text("À") },
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                } else {
                    Text("Fermé", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
