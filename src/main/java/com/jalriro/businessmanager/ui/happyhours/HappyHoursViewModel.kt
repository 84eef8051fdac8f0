/*
 * Exposes happy hours and category names from the repository as state flows for the UI. It
 * forwards save, activate, deactivate and delete actions to the repository on coroutines tied to
 * the view model's lifetime. Each flow starts as an empty list and stops upstream collection five
 * seconds after its last subscriber leaves.
 */
package com.jalriro.businessmanager.ui.happyhours

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.HappyHourAdjustment
import com.jalriro.businessmanager.data.HappyHourWithAdjustments
import com.jalriro.businessmanager.data.PosRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class HappyHoursViewModel(private val repo: PosRepository) : ViewModel() {
    val happyHours: StateFlow<List<HappyHourWithAdjustments>> =
        repo.happyHours.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val categories: StateFlow<List<String>> =
        repo.categories.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun save(id: Long, name: String, adjustments: List<HappyHourAdjustment>) {
        // A blank name such as "  " makes save return silently, so the repository never receives
        // an unnamed happy hour.
        if (name.isBlank()) return
        viewModelScope.launch { repo.saveHappyHour(id, name, adjustments) }
    }
    fun activate(id: Long) { viewModelScope.launch { repo.activateHappyHour(id) } }
    // Id 0 means no happy hour is active
    fun deactivate() { viewModelScope.launch { repo.activateHappyHour(0L) } }
    fun delete(id: Long) { viewModelScope.launch { repo.deleteHappyHour(id) } }
}
