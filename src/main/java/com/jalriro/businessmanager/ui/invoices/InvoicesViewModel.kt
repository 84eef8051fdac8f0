/*
 * Exposes invoices and sales from the repository as state flows that start empty and stay
 * collected for five seconds after the last subscriber. It launches invoice creation in the view
 * model's scope, either from draft lines or from an existing sale.
 */
package com.jalriro.businessmanager.ui.invoices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.InvoiceDraftLine
import com.jalriro.businessmanager.data.InvoiceWithLines
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.SaleWithLines
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class InvoicesViewModel(private val repo: PosRepository) : ViewModel() {
    val invoices: StateFlow<List<InvoiceWithLines>> =
        repo.invoices.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /** Sales, so an invoice can be created from one. */
    val sales: StateFlow<List<SaleWithLines>> =
        repo.salesWithLines.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    fun create(clientName: String?, lines: List<InvoiceDraftLine>) {
        if (lines.isEmpty()) return
        // The client name is trimmed, and a blank result becomes null, so "  " is saved with no
        // client.
        viewModelScope.launch { repo.createInvoice(clientName?.trim()?.takeIf { it.isNotBlank() }, lines) }
    }

    fun createFromSale(sale: SaleWithLines) { viewModelScope.launch { repo.createInvoiceFromSale(sale) } }
}
