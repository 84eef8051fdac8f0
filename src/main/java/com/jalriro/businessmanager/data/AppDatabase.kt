/*
 * Declares the single Room database. Every entity in the annotation gets a table, and each
 * abstract getter returns the DAO that Room generates for those tables. The companion holds one
 * migration object per version step up to the current version 29. The annotation's version and the
 * end of the last step must agree, so raising the version means adding the next step as well.
 */
package com.jalriro.businessmanager.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.jalriro.businessmanager.data.dao.CashSessionDao
import com.jalriro.businessmanager.data.dao.ClientDao
import com.jalriro.businessmanager.data.dao.DeliveryNoteDao
import com.jalriro.businessmanager.data.dao.HappyHourDao
import com.jalriro.businessmanager.data.dao.InvoiceDao
import com.jalriro.businessmanager.data.dao.OpenOrderDao
import com.jalriro.businessmanager.data.dao.ProductDao
import com.jalriro.businessmanager.data.dao.PromotionDao
import com.jalriro.businessmanager.data.dao.PurchaseOrderDao
import com.jalriro.businessmanager.data.dao.SaleDao
import com.jalriro.businessmanager.data.dao.ServerDao
import com.jalriro.businessmanager.data.dao.ShoppingDao
import com.jalriro.businessmanager.data.dao.SupplierDao
import com.jalriro.businessmanager.data.dao.ZoneDao

/** The local store: one database for every table, so one transaction can span them all. */
@Database(
    entities = [
        Product::class, Client::class, Supplier::class, Sale::class, SaleLine::class, SalePayment::class,
        Promotion::class, PromotionBundleItem::class, Invoice::class, InvoiceLine::class,
        OpenOrder::class, OpenOrderLine::class, CashSession::class, CashMovement::class,
        Server::class, Zone::class, HappyHour::class, HappyHourAdjustment::class,
        ShoppingList::class, ShoppingItem::class, PurchaseOrder::class, DeliveryNote::class,
    ],
    version = 29,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the body of each getter, and callers reach the tables only through these
     * DAOs, all backed by this one database.
     */
    abstract fun productDao(): ProductDao
    abstract fun saleDao(): SaleDao
    abstract fun clientDao(): ClientDao
    abstract fun supplierDao(): SupplierDao
    abstract fun promotionDao(): PromotionDao
    abstract fun invoiceDao(): InvoiceDao
    abstract fun openOrderDao(): OpenOrderDao
    abstract fun cashSessionDao(): CashSessionDao
    abstract fun serverDao(): ServerDao
    abstract fun zoneDao(): ZoneDao
    abstract fun happyHourDao(): HappyHourDao
    abstract fun shoppingDao(): ShoppingDao
    abstract fun purchaseOrderDao(): PurchaseOrderDao
    abstract fun deliveryNoteDao(): DeliveryNoteDao

    /**
     * The schemas of versions 1 to 28 are not known here, so each step changes nothing: a new
     * install is created at version 29 and runs none of them.
     */
    companion object {
        /**
         * Builds an anonymous Migration from `from` to from + 1; for example, step(5) covers 5 to
         * 6. Room upgrades an older file by chaining such steps, so reaching 29 from version n
         * needs every step from n to 28, with no gap.
         */
        private fun step(from: Int) = object : Migration(from, from + 1) {
            override fun migrate(db: SupportSQLiteDatabase) {}
        }
        /**
         * Room checks the stored tables against the entities once the migrations have run. A step
         * with an empty migrate therefore only succeeds when the tables already have the shape
         * that version 29 expects.
         */
        val MIGRATION_1_2 = step(1)
        val MIGRATION_2_3 = step(2)
        val MIGRATION_3_4 = step(3)
        val MIGRATION_4_5 = step(4)
        val MIGRATION_5_6 = step(5)
        val MIGRATION_6_7 = step(6)
        val MIGRATION_7_8 = step(7)
        val MIGRATION_8_9 = step(8)
        val MIGRATION_9_10 = step(9)
        val MIGRATION_10_11 = step(10)
        val MIGRATION_11_12 = step(11)
        val MIGRATION_12_13 = step(12)
        val MIGRATION_13_14 = step(13)
        val MIGRATION_14_15 = step(14)
        val MIGRATION_15_16 = step(15)
        val MIGRATION_16_17 = step(16)
        val MIGRATION_17_18 = step(17)
        val MIGRATION_18_19 = step(18)
        val MIGRATION_19_20 = step(19)
        val MIGRATION_20_21 = step(20)
        val MIGRATION_21_22 = step(21)
        val MIGRATION_22_23 = step(22)
        val MIGRATION_23_24 = step(23)
        val MIGRATION_24_25 = step(24)
        val MIGRATION_25_26 = step(25)
        val MIGRATION_26_27 = step(26)
        val MIGRATION_27_28 = step(27)
        val MIGRATION_28_29 = step(28)
    }
}
