/*
 * Runs the repository's export, template and import operations for the data screen, and exposes
 * busy, error and result as Compose state that the UI observes. Export builders do not write
 * files. They pass a generated file name and the produced content to the caller's callback.
 * Imports store the repository's ImportResult. Every action first clears error. Any throwable is
 * turned into a French message in error, and for the coroutine-based actions busy is reset in
 * finally.
 */
package com.jalriro.businessmanager.ui.dataio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalriro.businessmanager.data.ImportResult
import com.jalriro.businessmanager.data.PosRepository
import com.jalriro.businessmanager.data.exportCsv
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

class ImportExportViewModel(
    private val repo: PosRepository,
) : ViewModel() {

    /**
     * Set before launching and cleared only when the coroutine ends, so it spans the whole
     * repository call. buildTemplate never touches it.
     */
    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var result by mutableStateOf<ImportResult?>(null); private set

    /**
     * A getter, so the repository is queried again on every read rather than once.
     */
    val types get() = repo.getDataPortTypes()

    fun clearMessages() { error = null; result = null }

    /** Produit le CSV d'un type ; rappelle [onReady] avec (nomFichier, contenu). */
    fun buildCsv(type: String, onReady: (String, String) -> Unit) {
        busy = true
        error = null
        viewModelScope.launch {
            try {
                // onReady runs inside the try, so an exception thrown by the callback itself is
                // also reported as an export failure.
                onReady("hbm-$type-${stamp()}.csv", repo.exportCsv(type))
            } catch (e: Throwable) {
                error = "Export impossible : ${e.message}"
            } finally { busy = false }
        }
    }

    /** Produit la sauvegarde JSON ; rappelle [onReady] avec (nomFichier, contenu). */
    fun buildJson(onReady: (String, String) -> Unit) {
        busy = true
        error = null
        viewModelScope.launch {
            try {
                onReady("hbm-sauvegarde-${stamp()}.json", repo.exportJson())
            } catch (e: Throwable) {
                error = "Export impossible : ${e.message}"
            } finally { busy = false }
        }
    }

    /**
     * Runs synchronously without a coroutine or busy flag. The file name has no timestamp, so
     * every template of one type gets the same name.
     */
    fun buildTemplate(type: String, onReady: (String, String) -> Unit) {
        error = null
        try { onReady("hbm-modele-$type.csv", repo.csvTemplate(type)) }
        catch (e: Throwable) { error = "Modèle indisponible : ${e.message}" }
    }

    fun importCsv(type: String, content: String) {
        busy = true
        error = null
        // Cleared before launching so a previous import's result is not shown while this one runs
        // or after it fails.
        result = null
        viewModelScope.launch {
            try { result = repo.importCsv(type, content) }
            catch (e: Throwable) { error = "Import impossible : ${e.message}" }
            finally { busy = false }
        }
    }

    fun importJson(content: String) {
        busy = true
        error = null
        result = null
        viewModelScope.launch {
            try { result = repo.importJson(content) }
            catch (e: Throwable) { error = "Restauration impossible : ${e.message}" }
            finally { busy = false }
        }
    }

    /**
     * Minute resolution, so two exports of the same type within one minute get identical file
     * names.
     */
    private fun stamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmm", Locale.FRANCE).format(Date())
}
