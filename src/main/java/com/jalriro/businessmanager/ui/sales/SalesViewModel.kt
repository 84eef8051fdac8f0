package com.jalriro.businessmanager.ui.sales

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.SaleWithLines
import java.util.Calendar
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

/** Historique des ventes et chiffres du jour (onglet Ventes, accueil, chiffre d'affaires). */
class SalesViewModel(repo: PosRepository) : ViewModel() {

    val sales: StateFlow<List<SaleWithLines>> = repo.salesWithLines
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** Début de la journée en cours (minuit, heure locale), en millisecondes. */
    private val startOfToday = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    val todayTotal: StateFlow<Long> = repo.totalSince(startOfToday)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    val todayCount: StateFlow<Int> = repo.countSince(startOfToday)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)
}
