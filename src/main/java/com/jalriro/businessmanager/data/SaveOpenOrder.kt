/*
 * Saves a cart as an open order and returns its id. An id of 0 inserts a new order with a fresh
 * random UUID, while any other id overwrites that order's header, dossier and server/table fields
 * in place. Either way, the cart's lines are then written for the order, with unit prices copied
 * from the products at save time.
 */
package com.jalriro.businessmanager.data

import java.util.UUID

/**
 * Enregistre ou remplace une commande. Les quantités sont figées à
 * l'enregistrement ; le pré-paiement optionnel est conservé comme acompte du dossier.
 */
suspend fun saveOpenOrder(
    repo: PosRepository,
    cart: List<CartLine>,
    id: Long,
    clientId: Long?,
    clientName: String?,
    dueDate: Long?,
    depositFcfa: Long,
    jobStatus: String?,
    serverUuid: String?,
    serverName: String?,
    tableLabel: String?,
    zoneUuid: String?,
    zoneName: String?,
): Long {
    // No discount or deposit is subtracted, so the stored total is the plain sum of line totals.
    val total = cart.sumOf { it.lineTotal }
    val orderId = if (id == 0L) {
        repo.openOrderDao.insertOrder(
            OpenOrder(
                clientName = clientName,
                totalFcfa = total,
                clientId = clientId,
                uuid = UUID.randomUUID().toString(),
                dueDate = dueDate,
                depositFcfa = depositFcfa,
                jobStatus = jobStatus,
                serverUuid = serverUuid,
                serverName = serverName,
                tableLabel = tableLabel,
                zoneUuid = zoneUuid,
                zoneName = zoneName,
            ),
        )
    } else {
        repo.openOrderDao.updateHeader(id, clientId, clientName, total)
        repo.openOrderDao.updateDossier(id, dueDate, depositFcfa, jobStatus)
        repo.openOrderDao.updateServerTable(id, serverUuid, serverName, tableLabel, zoneUuid, zoneName)
        // Clearing the old lines before the shared insert below keeps a re-save from mixing stale
        // and new lines.
        repo.openOrderDao.deleteLinesFor(id)
        id
    }
    repo.openOrderDao.insertLines(cart.map {
        OpenOrderLine(orderId = orderId, productId = it.product.id,
            productName = it.product.name, unitPriceFcfa = it.product.priceFcfa,
            quantity = it.quantity, lineTotalFcfa = it.lineTotal)
    })
    return orderId
}
