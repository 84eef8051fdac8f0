package com.jalriro.businessmanager.data

/** Rayons du magasin ; l'ordre ci-dessous dicte l'ordre d'affichage.
 *  Une catégorie inconnue est classée après tous les rayons. */
object Rayons {
    private val ALL = listOf(
        "Fruits & légumes",
        "Produits frais",
        "Boissons",
        "Épicerie",
        "Hygiène & entretien",
        "Autres"
    )

    val all: List<String> get() = ALL

    fun order(cat: String): Int {
        val i = ALL.indexOf(cat)
        // An unknown category returns 6, sorting after "Autres", which returns 5.
        return if (i < 0) ALL.size else i
    }
}
