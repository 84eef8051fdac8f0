package com.jalriro.businessmanager.data

import androidx.room.withTransaction
import com.jalriro.businessmanager.data.dao.CashSessionDao
import com.jalriro.businessmanager.data.dao.ClientDao
import com.jalriro.businessmanager.data.dao.ProductDao
import com.jalriro.businessmanager.data.dao.ShoppingDao
import com.jalriro.businessmanager.data.dao.SupplierDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only closeShoppingList groups its writes in a transaction. Every other method makes a single DAO
 * call.
 */
class PosRepository(
    private val db: AppDatabase,
    private val productDao: ProductDao,
    private val clientDao: ClientDao,
    private val supplierDao: SupplierDao,
    private val cashSessionDao: CashSessionDao,
    private val shoppingDao: ShoppingDao,
) {
    /**
     * Clôture une session de courses : débite la caisse (si une session est
     * ouverte et que le total est positif) et archive la liste, de manière
     * atomique. Retourne true si le mouvement de caisse a été enregistré.
     */
    suspend fun closeShoppingList(listId: Long, name: String, total: Long): Boolean =
        db.withTransaction {
            val session = cashSessionDao.getCurrent()
            // A debit is recorded only when a session is open and the total is above zero. With a
            // zero or negative total, or no open session, the list is still closed and false is
            // returned.
            val creditable = total > 0 && session != null
            if (creditable) {
                addCashMovement(isCredit = false, amount = total, reason = "Courses : $name")
            }
            // This runs in the same transaction as the debit, so if either step throws, neither
            // the cash movement nor the closed list is kept.
            shoppingDao.closeList(listId)
            creditable
        }

    /** Crée ou met à jour un produit ; retourne son id. */
    suspend fun saveProduct(product: Product): Long {
        // Toute sauvegarde côté UI = saisie manuelle.
        val manual = product.copy(manualPrice = true)
        // An id of 0 means the product is not stored yet. The id returned by insert is the new
        // row's.
        return if (manual.id == 0L) productDao.insert(manual)
        else { productDao.update(manual); manual.id }
    }

    suspend fun deleteProduct(product: Product) {
        productDao.delete(product)
    }

    /** Crée ou met à jour un client ; retourne son id. */
    suspend fun saveClientInfo(id: Long, name: String, phone: String, note: String): Long =
        if (id == 0L) clientDao.insert(Client(name = name, phone = phone, note = note))
        else { clientDao.updateInfo(id, name, phone, note); id }

    suspend fun deleteClient(client: Client) {
        clientDao.delete(client)
    }

    /** Règlement d'une dette client : le solde décroît. */
    suspend fun repayCredit(clientId: Long, amount: Long) {
        // The amount is negated, so repaying 500 lowers the balance by 500.
        clientDao.addToBalance(clientId, -amount)
    }

    /** Crée ou met à jour un fournisseur ; retourne son id. */
    suspend fun saveSupplierInfo(id: Long, name: String, phone: String, note: String): Long =
        if (id == 0L) supplierDao.insert(Supplier(name = name, phone = phone, note = note))
        else { supplierDao.updateInfo(id, name, phone, note); id }

    suspend fun deleteSupplier(supplier: Supplier) {
        supplierDao.delete(supplier)
    }

    // --- Portage de données CSV par bloc

    /** Types exportables/importables : (clé interne, libellé d'affichage). */
    fun getDataPortTypes(): List<Pair<String, String>> = listOf(
        "products" to "Produits",
        "clients" to "Clients",
        "suppliers" to "Fournisseurs",
    )

    /** Exporte un bloc en CSV. */
    suspend fun exportCsv(type: String): String = withContext(Dispatchers.IO) {
        // These keys must match those from getDataPortTypes. Any other key throws
        // IllegalArgumentException.
        when (type) {
            "products" -> buildString {
                // The header order must match the row values below and the header in csvTemplate.
                appendLine(Csv.row("nom", "type", "categorie", "prix", "stock", "code_barres", "unite"))
                productDao.getAllOnce().forEach { p ->
                    appendLine(Csv.row(
                        p.name,
                        if (p.type == ProductType.Vente) "vente" else "stock",
                        p.category.orEmpty(),
                        Money.fmt(p.price).replace('.', ','),
                        if (p.stock == null) "" else p.stock.toString(),
                        p.barcode.orEmpty(),
                        p.unit ?: "",
                    ))
                }
            }
            "suppliers" -> buildString {
                // The header order must match the row values below and the header in csvTemplate.
                appendLine(Csv.row("nom", "telephone", "note"))
                supplierDao.getAllOnce().forEach { s ->
                    appendLine(Csv.row(s.name, s.phone.orEmpty(), s.note.orEmpty()))
                }
            }
            "clients" -> buildString {
                // The header order must match the row values below and the header in csvTemplate.
                appendLine(Csv.row("nom", "telephone", "note", "solde"))
                clientDao.getAllOnce().forEach { c ->
                    appendLine(Csv.row(
                        c.name, c.phone.orEmpty(), c.note.orEmpty(),
                        Money.fmt(c.balance).replace('.', ','),
                    ))
                }
            }
            else -> throw IllegalArgumentException("Type inconnu : $type")
        }
    }

    /** Modèle CSV vide (en-têtes seules) pour un type donné. */
    fun csvTemplate(type: String): String = when (type) {
        "products" -> Csv.row("nom", "type", "categorie", "prix", "stock", "code_barres", "unite") + "\n"
        "suppliers" -> Csv.row("nom", "telephone", "note") + "\n"
        "clients" -> Csv.row("nom", "telephone", "note", "solde") + "\n"
        else -> throw IllegalArgumentException("Type inconnu : $type")
    }

}
