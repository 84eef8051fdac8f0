package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import com.jalriro.businessmanager.data.dao.ClientDao
import com.jalriro.businessmanager.data.dao.InvoiceDao
import com.jalriro.businessmanager.data.dao.ProductDao
import com.jalriro.businessmanager.data.dao.PromotionDao
import com.jalriro.businessmanager.data.dao.SupplierDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PosRepository(private val db: AppDatabase) {

    private val productDao: ProductDao = db.productDao()
    private val clientDao: ClientDao = db.clientDao()
    private val supplierDao: SupplierDao = db.supplierDao()
    private val promotionDao: PromotionDao = db.promotionDao()
    private val invoiceDao: InvoiceDao = db.invoiceDao()

    /**
     * Only products, clients and suppliers are written to the backup.
     */
    suspend fun exportJson(): String = withContext(Dispatchers.IO) {
        val root = JSONObject().apply {
            put("format", "hbm-mobile-backup")
            put("version", 1)
            // Epoch time in milliseconds.
            put("exported_at", System.currentTimeMillis())
            put("products", JSONArray().apply {
                productDao.allOnce().forEach { p ->
                    put(JSONObject().apply {
                        put("name", p.name)
                        put("type", p.type)
                        put("category", p.category)
                        put("price", p.priceFcfa)
                        put("stock", p.stockQty)
                        // If a value is null, put leaves that key out of the object.
                        put("barcode", p.barcode)
                        put("unit", p.unit)
                        put("description", p.description)
                        put("track_stock", p.trackStock)
                    })
                }
            })
            put("clients", JSONArray().apply {
                clientDao.allOnce().forEach { c ->
                    put(JSONObject().apply {
                        put("name", c.name)
                        put("phone", c.phone)
                        put("note", c.note)
                        put("balance", c.balanceFcfa)
                    })
                }
            })
            put("suppliers", JSONArray().apply {
                supplierDao.allOnce().forEach { s ->
                    put(JSONObject().apply {
                        put("name", s.name)
                        put("phone", s.phone)
                        put("note", s.note)
                    })
                }
            })
        }
        // Pretty-printed with two spaces per nesting level.
        root.toString(2)
    }

    suspend fun importCsv(type: String, content: String): ImportResult =
        withContext(Dispatchers.IO) { importCsvBlock(content, this@PosRepository, type) }

    suspend fun importJson(content: String): ImportResult =
        withContext(Dispatchers.IO) { importJsonBlock(content, this@PosRepository) }

    suspend fun savePromotion(promotion: Promotion): Long {
        // Every saved promotion is flagged before it is written.
        val p = promotion.copy(dirty = true)
        // An id of 0 marks a promotion not yet stored, so it is inserted and gets its new row id;
        // otherwise the existing id is returned.
        return if (p.id == 0L) promotionDao.insert(p) else {
            promotionDao.update(p)
            p.id
        }
    }

    suspend fun deletePromotion(promotion: Promotion) {
        promotionDao.delete(promotion)
    }

    suspend fun createInvoice(clientName: String, lines: List<InvoiceDraftLine>): Long =
        db.withTransaction {
            // Reading the next number inside the transaction means it and the inserts below commit
            // or roll back together.
            val number = invoiceDao.nextNumber()
            // The total is only the sum of the drafted line totals, with no discount; an empty
            // list gives 0.
            val total = lines.sumOf { it.lineTotal }
            val inv = Invoice(
                number = number,
                clientName = clientName,
                totalFcfa = total,
            )
            val id = invoiceDao.insertInvoice(inv)
            // Lines must be written after the invoice insert because they point to the row id it
            // returns.
            invoiceDao.insertLines(
                lines.map {
                    InvoiceLine(
                        invoiceId = id,
                        description = it.description,
                        quantity = it.quantity,
                        unitPriceFcfa = it.unitPriceFcfa,
                        lineTotalFcfa = it.lineTotal,
                    )
                },
            )
            id
        }

    suspend fun createInvoiceFromSale(sale: SaleWithLines): Long = db.withTransaction {
        // The total and discount are copied from the sale row and are not recomputed from its
        // lines.
        val number = invoiceDao.nextNumber()
        val inv = Invoice(
            number = number,
            clientName = sale.sale.clientName,
            totalFcfa = sale.sale.totalFcfa,
            discountFcfa = sale.sale.discountFcfa,
            paymentMethod = sale.sale.paymentMethod,
            saleUuid = sale.sale.uuid,
            invoiceUuid = java.util.UUID.randomUUID().toString(),
            invoiceLock = true,
        )
        val invoiceId = invoiceDao.insertInvoice(inv)
        invoiceDao.insertLines(
            sale.lines.map {
                InvoiceLine(
                    invoiceId = invoiceId,
                    description = it.productName,
                    quantity = it.quantity,
                    unitPriceFcfa = it.unitPriceFcfa,
                    lineTotalFcfa = it.lineTotalFcfa,
                )
            },
        )
        invoiceId
    }

}
