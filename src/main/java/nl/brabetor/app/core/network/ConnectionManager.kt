/*
 * Keeps one observable online flag for the device and derives state and event flows from it. The
 * flag is read once at construction, then re-read by refresh whenever the default-network callback
 * or the connectivity broadcast fires. Because the StateFlow drops repeated values, a burst of
 * callbacks with no real change emits nothing.
 */
package nl.brabetor.app.core.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * Online/offline state from Android's ConnectivityManager (network callback plus the
 * connectivity broadcast), and its change flows: state flows emit the current state and then every
 * change; event flows emit only when the connection comes back (restored) or goes (lost).
 */
class ConnectionManager(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * This must stay after connectivity, because check() reads connectivity during initialization
     * and a reversed order would find it null.
     */
    private val online = MutableStateFlow(check())

    val state: StateFlow<Boolean> = online.asStateFlow()

    init {
        // If callback registration throws, the failure is swallowed and the broadcast receiver
        // alone keeps the flag current.
        runCatching {
            connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = refresh()
                override fun onLost(network: Network) = refresh()
            })
        }
        @Suppress("DEPRECATION")
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = refresh()
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    @Suppress("DEPRECATION")
    private fun check(): Boolean = connectivity.activeNetworkInfo?.isConnected == true

    /** Re-reads the state from ConnectivityManager. */
    fun refresh() { online.value = check() }

    fun isConnected(): Boolean = online.value
    fun isOnline(): Boolean = online.value
    fun isOffline(): Boolean = !online.value
    fun isOfflineMode(): Boolean = !online.value

    fun observe(): Flow<Boolean> = online
    fun connectionState(): Flow<Boolean> = online
    fun observeConnectionState(): Flow<Boolean> = online
    /**
     * drop(1) skips the current value each new collector receives on subscription, so only later
     * changes are emitted.
     */
    fun connectionChanges(): Flow<Boolean> = online.drop(1)

    /**
     * A StateFlow only emits changes, so after the first value is dropped this fires on each
     * false-to-true step; connectionLost fires on each true-to-false step.
     */
    fun connectionRestored(): Flow<Unit> = online.drop(1).filter { it }.map { }
    fun connectionRestoredEvents(): Flow<Unit> = connectionRestored()
    fun connectionEvents(): Flow<Unit> = connectionRestored()
    fun reconnectEvents(): Flow<Unit> = connectionRestored()
    val reconnected: Flow<Unit> get() = connectionRestored()
    fun connectionLost(): Flow<Unit> = online.drop(1).filter { !it }.map { }
}
