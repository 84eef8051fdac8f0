/*
 * Exposes delivery notes, products and suppliers from the repository as screen state, and tracks
 * which note the editor has open through one id flow that drives the current note. Edit calls run
 * repository writes in the view model scope. create and update call onDone only after the write
 * returns, while validate, setStatus and delete return the Job.
 */
package com.jalriro.businessmanager.ui.procurement

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.DeliveryNote
import com.jalriro.businessmanager.data.DocLine
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.Product
import com.jalriro.businessmanager.data.Supplier
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeliveryNotesViewModel(private val repo: PosRepository) : ViewModel() {
    /**
     * Each list stays shared for 5000 ms after its last collector leaves and starts as an empty
     * list.
     */
    val notes: StateFlow<List<DeliveryNote>> = repo.deliveryNotes
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val products: StateFlow<List<Product>> = repo.products
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val suppliers: StateFlow<List<Supplier>> = repo.suppliers
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // null = nothing open, -1 = a new note being created, otherwise the id of the open note
    private val _openId = MutableStateFlow<Long?>(null)
    val openId: StateFlow<Long?> = _openId
    /**
     * flatMapLatest drops the previous note's stream when the id changes. Any id that is not
     * positive, including -1 and null, yields null.
     */
    val current: StateFlow<DeliveryNote?> = _openId.flatMapLatest { id ->
        if (id != null && id > 0) repo.deliveryNote(id) else flowOf(null)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    fun openNew() { _openId.value = -1L }
    fun open(id: Long) { _openId.value = id }
    fun close() { _openId.value = null }
    /** Tap on a note card: opens it in the editor. */
    fun deliveryNoteClick(note: DeliveryNote) = open(note.id)
    /**
     * Reads the id at call time rather than observing it.
     */
    val isCreating get() = _openId.value == -1L

    /**
     * If the repository call throws, onDone is skipped.
     */
    fun create(supplier: Supplier?, dateMillis: Long, lines: List<DocLine>, onDone: () -> Unit) {
        viewModelScope.launch {
            repo.createDeliveryNote(supplier?.uuid, supplier?.name, dateMillis, lines)
            onDone()
        }
    }

    fun update(note: DeliveryNote, supplier: Supplier?, dateMillis: Long,
               lines: List<DocLine>, onDone: () -> Unit) {
        viewModelScope.launch {
            repo.updateDeliveryNote(note, supplier?.uuid, supplier?.name, dateMillis, lines)
            onDone()
        }
    }

    /**
     * Callers can use the returned Job to wait for or cancel the write.
     */
    fun validate(note: DeliveryNote): Job = viewModelScope.launch { repo.validateDeliveryNote(note) }

    fun setStatus(note: DeliveryNote, status: String): Job =
        viewModelScope.launch { repo.setDeliveryNoteStatus(note, status) }

    fun delete(id: Long): Job = viewModelScope.launch { repo.deleteDeliveryNote(id) }
}
