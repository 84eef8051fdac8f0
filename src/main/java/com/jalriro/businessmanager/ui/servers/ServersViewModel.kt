package com.jalriro.businessmanager.ui.servers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Server
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ServersViewModel — expose la liste des serveurs et les actions d'enregistrement / désactivation.
 */
class ServersViewModel(private val repo: PosRepository) : ViewModel() {
    /**
     * The upstream stays collected for 5 s after the last subscriber leaves, so a quick screen
     * rotation does not restart it.
     */
    val servers: StateFlow<List<Server>> = repo.servers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Enregistre un serveur. Ignore les noms vides. */
    fun save(id: Long, name: String) {
        // Blank names return before any coroutine starts, so nothing reaches the repository.
        if (name.isBlank()) return
        viewModelScope.launch { repo.saveServer(id, name) }
    }

    /** Désactive un serveur. */
    fun remove(id: Long) {
        viewModelScope.launch { repo.deactivateServer(id) }
    }
}
