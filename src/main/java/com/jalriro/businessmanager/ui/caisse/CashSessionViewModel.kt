package com.jalriro.businessmanager.ui.caisse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.CashCount
import com.jalriro.businessmanager.data.CashSession
import com.jalriro.businessmanager.data.CashSessionWithMovements
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.SaleWithLines
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * ViewModel de la caisse (session courante + récap de clôture).
 *
 * [totals] et [sessionSales] basculent sur un nouveau flux à chaque changement
 * de session courante (transformLatest).
 */
class CashSessionViewModel(private val repo: PosRepository) : ViewModel() {

    /** Session courante (ou null). */
    val current: StateFlow<CashSessionWithMovements?> = repo.currentSession
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    /**
     * WhileSubscribed(5_000) keeps the upstream collected for 5 seconds after the last collector
     * leaves, so a short gap in observers does not restart it.
     */
    val isOpen: StateFlow<Boolean> = repo.currentSession.map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    /**
     * Totaux de session. `combine` fusionne les 3 Flow du PosRepository.
     * Avec transformLatest, chaque changement de session relance le combine sur le
     * bon identifiant.
     */
    val totals: StateFlow<SessionTotals> = repo.currentSession.transformLatest { cur ->
        if (cur == null) {
            // With no open session, totals fall back to zeros instead of keeping the last
            // session's values.
            emitAll(flowOf(SessionTotals()))
        } else {
            // combine emits only once all three flows have emitted, so after a session change the
            // previous totals stay visible until then.
            emitAll(combine(
                repo.sessionTotal(cur.session.id),
                repo.sessionCount(cur.session.id),
                repo.sessionCash(cur.session.id),
            ) { total, count, cash -> SessionTotals(total, count, cash) })
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), SessionTotals())

    /** Historique des ventes de la session courante. */
    val sessionSales: StateFlow<List<SaleWithLines>> = repo.currentSession.transformLatest { cur ->
        if (cur == null) {
            emitAll(flowOf(emptyList()))
        } else {
            // transformLatest cancels this collection when the session changes, so sales from a
            // closed session are never emitted afterwards.
            emitAll(repo.sessionSales(cur.session.id))
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** Nombre de commandes en cours. */
    val openOrdersCount: StateFlow<Int> = repo.openOrders.map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), 0)

    // ── Récap de clôture : null = aucun récap à afficher ──
    private val _lastClosed = MutableStateFlow<CashSession?>(null)
    val lastClosed: StateFlow<CashSession?> = _lastClosed

    // ─── Actions (non-suspend, lancées dans viewModelScope) ──
    /** Ouvre une nouvelle session avec le fonds de caisse [openingFund]. */
    fun openSession(openingFund: Long) {
        // Returns before the session exists; isOpen changes when the repository emits it.
        viewModelScope.launch { repo.openSession(openingFund) }
    }

    /** Enregistre un mouvement de caisse (entrée si [isCredit]). */
    fun addMovement(isCredit: Boolean, amount: Long, reason: String?) {
        viewModelScope.launch { repo.addCashMovement(isCredit, amount, reason) }
    }

    /** Clôture la session. Émet le recap pour affichage. */
    fun closeSession(count: CashCount, comments: String?) {
        // The recap is set only after the repository call returns, and it stays until dismissRecap
        // clears it.
        viewModelScope.launch { _lastClosed.value = repo.closeSession(count, comments) }
    }

    fun dismissRecap() { _lastClosed.value = null }
}
