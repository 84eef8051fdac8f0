/*
 * Exposes the repository's zones to the UI as state and forwards saves and removals to it in
 * viewModelScope.
 */
package com.jalriro.businessmanager.ui.zones

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Zone
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ZonesViewModel(private val repo: PosRepository) : ViewModel() {
    /**
     * Collection stops five seconds after the last subscriber leaves. Until the first emission,
     * the value is an empty list.
     */
    val zones: StateFlow<List<Zone>> = repo.zones.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun save(id: Long, name: String) {
        // Blank names are dropped without a message.
        if (name.isBlank()) return
        viewModelScope.launch { repo.saveZone(id, name) }
    }

    fun remove(id: Long) {
        viewModelScope.launch { repo.deactivateZone(id) }
    }
}
