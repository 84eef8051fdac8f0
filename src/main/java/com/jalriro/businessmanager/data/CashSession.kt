package com.jalriro.businessmanager.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Clôture de caisse.
 *
 * 1. La journée commence par l'OUVERTURE de la caisse : une session se crée
 *    avec un fond de caisse déclaré (argent déjà présent dans le tiroir).
 * 2. Tant que la session est ouverte, les totaux des ventes et des
 *    encaissements s'accumulent dans la session.
 * 3. En fin de journée, l'utilisateur saisit le dénombrement PHYSIQUE (billets
 *    et pièces), qui ne sert qu'au comptage.
 *
 * Écart de caisse = montant compté − attendu (fond + ventes comptant + crédits − retraits).
 */
@Entity(tableName = "cash_sessions")
data class CashSession(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val uuid: String? = null,
    val openedAt: Long = System.currentTimeMillis(),
    val closedAt: Long? = null,
    /** Fond de caisse saisi à l'OUVERTURE (FCFA — argent déjà dans le tiroir). */
    val openingFund: Long = 0,
    /** true tant que la caisse n'est pas clôturée. */
    val isOpen: Boolean = true,

    // --- totaux des ventes ---
    val totalSales: Long = 0,
    /** Partie des ventes payée comptant, prise en compte dans [expectedCash]. */
    val cashSales: Long = 0,
    /** Nombre de commandes encaissées. */
    val ordersPaid: Int = 0,

    // --- encaissements (crédits) et retraits (débits) hors vente ---
    val credit: Long = 0,
    val debit: Long = 0,

    // --- Dénombrement PHYSIQUE saisi en fin de journée (billets & pièces, en FCFA).
    //     Sert à comparer au montant attendu. ---
    val bills10000: Int = 0,
    val bills5000: Int = 0,
    val bills2000: Int = 0,
    val bills1000: Int = 0,
    val coins500: Int = 0,
    val coins200: Int = 0,
    val coins100: Int = 0,
    val coins50: Int = 0,
    val coins25: Int = 0,
    val coins10: Int = 0,
    val coins5: Int = 0,

    val comments: String? = null,
    val needsSync: Boolean = true,
    val syncedAt: Long = 0,
) {
    /** Set again by every copy(), so a saved copy counts as an edit to sync. */
    var updatedAt: Long = System.currentTimeMillis()


    // Calculé en Long pour éviter tout débordement d'un calcul en 32 bits.
    val countedTotal: Long
        get() = bills10000 * 10000L + bills5000 * 5000L + bills2000 * 2000L + bills1000 * 1000L +
                coins500 * 500L + coins200 * 200L + coins100 * 100L + coins50 * 50L +
                coins25 * 25L + coins10 * 10L + coins5 * 5L

    /** Argent attendu dans le tiroir : fond + ventes comptant + crédits − retraits. */
    val expectedCash: Long
        get() = openingFund + cashSales + credit - debit
}
