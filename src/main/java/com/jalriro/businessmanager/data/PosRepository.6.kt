package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import com.jalriro.businessmanager.data.dao.CashSessionDao
import com.jalriro.businessmanager.data.dao.SaleDao
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class PosRepository(
    private val db: AppDatabase,
    private val saleDao: SaleDao,
    private val cashSessionDao: CashSessionDao,
) {
    suspend fun openSession(openingFund: Long): Long = db.withTransaction {
        // Opening is idempotent. If a session is already open, its id is returned and openingFund
        // is ignored. The transaction keeps the check and the insert atomic, so only one session
        // is created.
        cashSessionDao.getCurrent()?.let { return@withTransaction it.id }
        val id = cashSessionDao.insert(
            CashSession(
                uuid = UUID.randomUUID().toString(),
                openedAt = System.currentTimeMillis(),
                openingFund = openingFund.coerceAtLeast(0),
                isOpen = true,
                needsSync = true,
            ),
        )
        return@withTransaction id
    }

    suspend fun addCashMovement(isCredit: Boolean, amount: Long, reason: String?) {
        db.withTransaction {
            // With no open session, the movement is silently dropped.
            val session = cashSessionDao.getCurrent() ?: return@withTransaction
            cashSessionDao.insertMovement(
                CashMovement(
                    sessionId = session.id,
                    isCredit = isCredit,
                    amount = amount.coerceAtLeast(0),
                    reason = reason?.trim()?.takeIf { it.isNotBlank() },
                ),
            )
            // Totals are recomputed from every stored movement rather than incremented. Inside the
            // transaction they already include the row inserted above.
            cashSessionDao.update(
                session.copy(
                    credit = cashSessionDao.creditTotal(session.id),
                    debit = cashSessionDao.debitTotal(session.id),
                    needsSync = true,
                ),
            )
        }
    }

    suspend fun closeSession(count: CashCount, comments: String?): CashSession? = db.withTransaction {
        // Returns null when no session is open.
        val session = cashSessionDao.getCurrent() ?: return@withTransaction null
        // Sales and movement totals are read in the same transaction as the close, so the snapshot
        // matches the stored session.
        val totalSales = saleDao.sessionTotalOnce(session.id)
        val cashSales = saleDao.sessionCashOnce(session.id)
        val ordersPaid = saleDao.sessionCountOnce(session.id).toInt()
        val credit = cashSessionDao.creditTotal(session.id)
        val debit = cashSessionDao.debitTotal(session.id)
        val closed = session.copy(
            closedAt = System.currentTimeMillis(),
            isOpen = false,
            totalSales = totalSales,
            cashSales = cashSales,
            ordersPaid = ordersPaid,
            credit = credit,
            debit = debit,
            bills10000 = count.bills10000,
            bills5000 = count.bills5000,
            bills2000 = count.bills2000,
            bills1000 = count.bills1000,
            coins500 = count.coins500,
            coins200 = count.coins200,
            coins100 = count.coins100,
            coins50 = count.coins50,
            coins25 = count.coins25,
            coins10 = count.coins10,
            coins5 = count.coins5,
            comments = comments?.trim()?.takeIf { it.isNotBlank() },
            needsSync = true,
        )
        cashSessionDao.update(closed)
        return@withTransaction closed
    }

    /**
     * For example, prefix "V" and seq 42 give "V-yyMMdd-0042" with today's date. A seq above 9999
     * is not cut and yields five digits.
     */
    private fun docRef(prefix: String, seq: Int): String {
        val date = SimpleDateFormat("yyMMdd", Locale.FRANCE).format(Date())
        return "$prefix-$date-${seq.toString().padStart(4, '0')}"
    }
}

/** Saisie rapide d'une ligne du panier (sélection produit). */
data class DetailInput(
    val quantity: Long,
    val unitPrice: Long?,
    val itemName: String?,
    val width: Int,
    val length: Int,
    val nbBands: Int,
    val remiseAmount: Long,
)

/** Paramètres d'édition d'une ligne existante (fiche de commande). */
data class DetailEditInput(
    val quantity: Long,
    val unitPrice: Long,
    val itemName: String,
    val width: Int,
    val length: Int,
    val nbBands: Int,
    val remiseAmount: Long,
)

data class CartDetailInput(
    val itemUuid: String,
    val itemName: String,
    val itemReference: String,
    val quantity: Long,
    val unitPrice: Long,
    val remiseAmount: Long,
    val width: Int?,
    val length: Int?,
    val nbBands: Int,
)

/** Résultat d'un encaissement : aperçu du ticket et monnaie à rendre. */
data class PaymentResult(val saleUuid: String, val ticketText: String, val changeDue: Long)
