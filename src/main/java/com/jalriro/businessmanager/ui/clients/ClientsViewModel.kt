/*
 * Exposes the repository's clients as state and forwards saves, deletions and credit repayments to
 * the repository in coroutines tied to the ViewModel.
 */
package com.jalriro.businessmanager.ui.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.Client
import com.jalriro.businessmanager.data.PosRepository
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ClientsViewModel(private val repo: PosRepository) : ViewModel() {
    /**
     * Starts as an empty list and keeps collecting for five seconds after the last subscriber
     * leaves.
     */
    val clients: StateFlow<List<Client>> = repo.clients.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    fun save(id: Long, name: String, phone: String?, note: String?) {
        viewModelScope.launch {
            // Phone and note become null when they are blank after trimming.
            repo.saveClientInfo(id, name.trim(), phone?.trim()?.takeIf { it.isNotBlank() }, note?.trim()?.takeIf { it.isNotBlank() })
        }
    }
    fun delete(client: Client) { viewModelScope.launch { repo.deleteClient(client) } }
    /**
     * Zero or negative amounts return before any coroutine starts.
     */
    fun repayCredit(clientId: Long, amount: Long) { if (amount <= 0) return; viewModelScope.launch { repo.repayCredit(clientId, amount) } }
}
