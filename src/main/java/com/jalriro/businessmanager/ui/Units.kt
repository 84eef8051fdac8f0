package com.jalriro.businessmanager.ui

/** Référentiel partagé des unités de mesure + étiquettes abrégées. */
object Units {
    val all = listOf("piece", "kg", "g", "l", "cl", "m", "paquet", "carton")
    /**
     * Unknown unit codes fall back to the piece label instead of failing.
     */
    fun label(u: String) = when (u) {
        "piece" -> "pièce"; "kg" -> "kg"; "g" -> "g"; "l" -> "L"
        "cl" -> "cl"; "m" -> "m"; "paquet" -> "paquet"; "carton" -> "carton"
        "ml" -> "ml"
        else -> "pièce"
    }
    /** Suffixe affiché après un prix : " / kg", " / L"… vide pour la pièce. */
    fun priceSuffix(u: String) = if (u == "piece") "" else " / ${label(u)}"
}
