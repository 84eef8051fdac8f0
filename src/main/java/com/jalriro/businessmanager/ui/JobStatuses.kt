/*
 * Gives tracking statuses a display label and steps them through the fixed order list.
 */
package com.jalriro.businessmanager.ui

/** Pipeline des statuts de suivi d'exécution. */
object JobStatuses {
    val order = listOf("recu", "en_cours", "pret", "livre")

    fun label(s: String?): String = when (s) {
        "en_cours" -> "En cours"
        "pret" -> "Prêt"
        "livre" -> "Livré"
        "recu" -> "Reçu"
        else -> "—"
    }

    /**
     * Example: "pret" gives "livre"; "livre", null or an unknown status gives null.
     */
    fun next(s: String?): String? {
        val i = order.indexOf(s)
        return if (i >= 0 && i < order.size - 1) order[i + 1] else null
    }
}
