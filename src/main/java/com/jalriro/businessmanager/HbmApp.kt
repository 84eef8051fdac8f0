/*
 * Sets up the app's shared services and prepares local data before syncing starts. The Room
 * database, the two preference stores, the repository and the sync manager are each built lazily
 * on first access. The repository draws on the database and settingsStore, and the sync manager on
 * the repository and authStore. At startup a coroutine on the IO dispatcher checks whether the
 * local data belongs to the session's establishment. If it does not, the local data is purged and
 * the settings are rebound to that establishment. Only after that check does sync start.
 */
package com.jalriro.businessmanager

import android.app.Application
import androidx.room.Room
import com.jalriro.businessmanager.data.AppDatabase
import com.jalriro.businessmanager.data.AuthStore
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.SettingsStore
import com.jalriro.businessmanager.data.SyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HbmApp : Application() {
    /**
     * Migrations run step by step from version 1 up to 29; a stored version with no migration path
     * is rebuilt by Room's destructive fallback, which drops its data.
     */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, "hbm.db")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9, AppDatabase.MIGRATION_9_10, AppDatabase.MIGRATION_10_11, AppDatabase.MIGRATION_11_12, AppDatabase.MIGRATION_12_13, AppDatabase.MIGRATION_13_14, AppDatabase.MIGRATION_14_15, AppDatabase.MIGRATION_15_16, AppDatabase.MIGRATION_16_17, AppDatabase.MIGRATION_17_18, AppDatabase.MIGRATION_18_19, AppDatabase.MIGRATION_19_20, AppDatabase.MIGRATION_20_21, AppDatabase.MIGRATION_21_22, AppDatabase.MIGRATION_22_23, AppDatabase.MIGRATION_23_24, AppDatabase.MIGRATION_24_25, AppDatabase.MIGRATION_25_26, AppDatabase.MIGRATION_26_27, AppDatabase.MIGRATION_27_28, AppDatabase.MIGRATION_28_29)
            .fallbackToDestructiveMigration()
            .build()
    }
    val authStore: AuthStore by lazy { AuthStore(this) }
    val settingsStore: SettingsStore by lazy { SettingsStore(this) }
    val repository: PosRepository by lazy { PosRepository(database, settingsStore) }
    val syncManager: SyncManager by lazy { SyncManager(this, repository, authStore) }

    override fun onCreate() {
        super.onCreate()
        // Données isolées par ÉTABLISSEMENT : si la base locale est liée à un autre
        // établissement que celui de la session, on la purge avant de démarrer la synchro.
        CoroutineScope(Dispatchers.IO).launch {
            if (authStore.isLoggedIn() && settingsStore.boundEstablishmentUuid != authStore.establishmentUuid) {
                repository.clearLocalData()
                // Zero is also what AuthStore returns when no cursor is stored, so sync resumes as
                // it would on a fresh install.
                authStore.syncCursor = 0L
                settingsStore.bindEstablishment(authStore.establishmentName, authStore.establishmentUuid)
            }
            // This runs after the purge in the same coroutine, and it also runs when no one is
            // logged in.
            syncManager.start()
        }
    }
}
