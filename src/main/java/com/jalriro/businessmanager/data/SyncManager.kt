package com.jalriro.businessmanager.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/** Keeps the local store in sync with the cloud automatically.
 *
 *  Triggers:
 *   • gone online      → immediate sync
 *   • new local change → push (debounced, so a burst of edits becomes one push)
 *   • periodic tick    → every minute (skipped when offline)
 *   • app launch       → initial sync
 *  Only runs when logged in and online.
 */
class SyncManager(context: Context, private val repo: PosRepository, private val authStore: AuthStore) {
    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing loop from cancelling the other two.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile private var online = false
    @Volatile private var started = false
    /**
     * With one buffer slot, tryEmit never suspends; extra requests while a trigger is pending are
     * dropped, since that pending trigger already covers them.
     */
    private val trigger = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1)
    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing

    fun start() {
        if (started) return
        started = true
        online = isOnline()
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { online = true; requestSync() }
                // Another network may still carry traffic, so connectivity is re-read instead of
                // set to false.
                override fun onLost(network: Network) { online = isOnline() }
            })
        } catch (e: Exception) { /* network monitoring unavailable — periodic tick still covers */ }

        // push automatically when there's something to upload
        scope.launch { repo.pendingCount.collect { if (it > 0) requestSync() } }
        // periodic sync request
        scope.launch { while (true) { delay(60_000); requestSync() } }
        // debounced runner
        scope.launch {
            // A new trigger cancels the pending delay, and collectLatest waits for a running sync
            // before starting the next, so syncs never overlap.
            trigger.collectLatest {
                delay(1200) // let a burst of changes coalesce into one push
                // once syncing has begun, let it run to completion even if a newer trigger arrives
                withContext(NonCancellable) { runSync() }
            }
        }
        requestSync()
    }

    fun requestSync() { trigger.tryEmit(Unit) }

    private suspend fun runSync() {
        // Login and connectivity are checked when the sync runs, not when it was requested.
        if (!authStore.isLoggedIn() || !online) return
        val token = authStore.token ?: return
        _syncing.value = true
        try {
            repo.pushToCloud(token)
            val r = repo.pullFromCloud(token, authStore.syncCursor)
            // The cursor advances only after both push and pull succeed, so a failed round
            // re-pulls the same range.
            authStore.syncCursor = r.serverTime
        } catch (e: Exception) {
            // failures are swallowed and retried on the next trigger/tick
        } finally {
            _syncing.value = false
        }
    }

    private fun isOnline(): Boolean {
        val n = cm.activeNetwork ?: return false
        val c = cm.getNetworkCapabilities(n) ?: return false
        return c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
