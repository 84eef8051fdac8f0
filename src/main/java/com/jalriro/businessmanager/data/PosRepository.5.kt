package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import com.jalriro.businessmanager.data.dao.CashSessionDao
import com.jalriro.businessmanager.data.dao.ClientDao
import com.jalriro.businessmanager.data.dao.OpenOrderDao
import com.jalriro.businessmanager.data.dao.ProductDao
import com.jalriro.businessmanager.data.dao.SaleDao

/**
 * Facade for the POS domain. Wraps the DAOs and runs multi-step operations in transactions.
 */
class PosRepository(
    private val db: AppDatabase,
    private val productDao: ProductDao,
    private val saleDao: SaleDao,
    private val clientDao: ClientDao,
    private val openOrderDao: OpenOrderDao,
    private val cashSessionDao: CashSessionDao,
) {

    /**
     * Records a completed sale in a single transaction.
     * @param discountFcfa applied to the order.
     * @param clientId/clientName the client the sale is linked to, if any.
     * @return generated saleId
     */
    suspend fun recordSale(
        cart: List<CartLine>,
        payments: List<PaymentInput>,
        discountFcfa: Long = 0L,
        clientId: Long? = null,
        clientName: String? = null,
        creditFcfa: Long = 0L,
    ): Long {
        return db.withTransaction {
            recordSaleInTransaction(cart, discountFcfa, payments, clientDao, clientId, clientName, creditFcfa)
        }
    }

    /**
     * Saves an open order in a single transaction.
     * Returns the open order id.
     */
    suspend fun saveOpenOrder(
        id: Long,
        cart: List<CartLine>,
        clientId: Long?,
        clientName: String?,
        dueDate: Long? = null,
        depositFcfa: Long = 0L,
        jobStatus: String? = null,
        serverUuid: String? = null,
        serverName: String? = null,
        tableLabel: String? = null,
        zoneUuid: String? = null,
        zoneName: String? = null,
    ): Long {
        return db.withTransaction {
            saveOpenOrderInTransaction(cart, id, openOrderDao, clientId, clientName, dueDate, depositFcfa, jobStatus, serverUuid, serverName, tableLabel, zoneUuid, zoneName)
        }
    }

    suspend fun deleteOpenOrder(id: Long) {
        openOrderDao.deleteById(id)
    }

    // --- Consignation workflow -------------------------------------

    /** Sets the job status of an open order. */
    suspend fun advanceJobStatus(id: Long, status: String) {
        openOrderDao.setJobStatus(id, status)
    }

    /** Sets the kitchen status of one open-order line and marks its order dirty. */
    suspend fun setLineKitchenStatus(lineId: Long, status: String) {
        // Both updates share a transaction so the line status and the dirty flag change together.
        db.withTransaction { openOrderDao.setLineKitchenStatus(lineId, status); openOrderDao.markDirtyByLine(lineId) }
    }

    /**
     * Final payment of an open order: records an actual Sale linked to the current cash session,
     * decrements stock for its lines, adds any unpaid part to the client's balance, records the
     * purchase for the client, and closes the order.
     * @param amountPaidFcfa what's paid now (may be 0).
     */
    suspend fun payOpenOrder(id: Long, amountPaidFcfa: Long) {
        db.withTransaction {
            // If no order exists for this id, the transaction ends without writing anything, so
            // paying an unknown or already deleted id is a no-op.
            val oo = openOrderDao.getWithLines(id) ?: return@withTransaction
            val total = oo.order.totalFcfa
            // Overpayment becomes change, for example total 10,000 with 12,000 paid gives 2,000
            // change. With no current cash session, the sale is still recorded with a null session
            // id.
            val saleId = saleDao.insertSale(
                Sale(
                    totalFcfa = total,
                    amountPaidFcfa = amountPaidFcfa,
                    changeGivenFcfa = (amountPaidFcfa - total).coerceAtLeast(0L),
                    clientId = oo.order.clientId, clientName = oo.order.clientName,
                    openOrderId = oo.order.uuid, // dernier paiement de la consignation (lien par uuid)
                    isFinalPayment = true,
                    cashSessionId = cashSessionDao.getCurrent()?.id,
                ),
            )
            saleDao.insertLines(oo.lines.map { l ->
                SaleLine(saleId = saleId, productId = l.productId, productName = l.productName,
                    unitPriceFcfa = l.unitPriceFcfa, quantity = l.quantity, lineTotalFcfa = l.lineTotalFcfa)
            })
            // The whole amount is stored as one "especes" payment, and a zero amount writes no
            // payment row.
            if (amountPaidFcfa > 0L) {
                saleDao.insertPayments(listOf(SalePayment(saleId = saleId, method = "especes", amountFcfa = amountPaidFcfa)))
            }
            // Lines without a productId leave stock untouched.
            for (l in oo.lines) l.productId?.let { productDao.decrementStock(it, l.quantity) }
            val cid = oo.order.clientId
            if (cid != null) {
                // Clamped so overpayment never lowers the balance: total 10,000 with 6,000 paid
                // adds 4,000, while 12,000 paid adds nothing.
                val unpaid = (total - amountPaidFcfa).coerceAtLeast(0L)
                if (unpaid > 0L) clientDao.addToBalance(cid, unpaid)
                // The second argument uses integer division, so 2,550 gives 25 and any total under
                // 100 gives 0.
                clientDao.addPurchase(cid, total / 100, total)
            }
            // Closing runs inside the same transaction, so a failure in any earlier step leaves
            // the order open.
            openOrderDao.markClosed(id, amountPaidFcfa)
        }
    }

    /** True if there is a current cash session. */
    suspend fun hasOpenSession(): Boolean = cashSessionDao.getCurrent() != null
}
