/*
 * Exposes the supplier directory as a StateFlow that starts empty and keeps the repository flow
 * running until five seconds after the last collector leaves. Saves and deletions go to the
 * repository in viewModelScope coroutines, which end when the ViewModel is cleared.
 */
package com.jalriro.businessmanager.ui.suppliers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Supplier
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** ViewModel de la gestion des fournisseurs. */
class SuppliersViewModel(private val repo: PosRepository) : ViewModel() {

    /** Annuaire complet des fournisseurs. */
    val suppliers: StateFlow<List<Supplier>> = repo.suppliers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Enregistre le contact [id]. Téléphone et note vides deviennent null. */
    fun save(id: Long, name: String, phone: String?, note: String?) {
        viewModelScope.launch {
            // Phone and note are trimmed, and blank results such as "  " become null. The name is
            // only trimmed, even when blank.
            repo.saveSupplierInfo(
                id,
                name.trim(),
                phone?.trim()?.takeIf { it.isNotBlank() },
                note?.trim()?.takeIf { it.isNotBlank() }
            )
        }
    }

    fun delete(supplier: Supplier) {
        // Returns at once, and the deletion runs later in a coroutine.
        viewModelScope.launch { repo.deleteSupplier(supplier) }
    }
}
