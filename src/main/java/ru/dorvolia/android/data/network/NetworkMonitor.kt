/*
 * Tracks whether the device's default network can reach the internet and publishes the result as a
 * StateFlow of NetworkStatus. refresh() polls ConnectivityManager for the active network and its
 * capabilities. A default-network callback updates the status as the system reports changes, and
 * an airplane-mode broadcast calls refresh(). All writes to the tracked network and the flow
 * happen under one lock, so callback and poll updates don't interleave.
 */
@file:JvmName("NetworkMonitorKt")

package ru.dorvolia.android.data.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class NetworkMonitor(context: Context) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(ConnectivityManager::class.java)
    private val lock = Any()
    /**
     * Only callbacks for this network change the status; events for any other network are ignored.
     */
    private var defaultNetwork: Network? = null
    private val mutable = MutableStateFlow(NetworkStatus.UNKNOWN)
    val state: StateFlow<NetworkStatus> = mutable.asStateFlow()

    init {
        // Sets a status at once instead of waiting for the first callback.
        refresh()
        try {
            manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    synchronized(lock) {
                        defaultNetwork = network
                        // Stays UNKNOWN until onCapabilitiesChanged reports this network's
                        // capabilities.
                        mutable.value = NetworkStatus.UNKNOWN
                    }
                }

                override fun onLost(network: Network) {
                    synchronized(lock) {
                        // Losing a network that is no longer the default leaves the status alone.
                        if (defaultNetwork == network) {
                            defaultNetwork = null
                            mutable.value = NetworkStatus.OFFLINE
                        }
                    }
                }

                override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                    synchronized(lock) {
                        if (defaultNetwork == network) {
                            // hasNetwork is true here, so the result is ONLINE or OFFLINE,
                            // depending on the INTERNET capability.
                            mutable.value = networkTransportStatus(true, capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        }
                    }
                }

                override fun onUnavailable() {
                    synchronized(lock) { mutable.value = NetworkStatus.UNKNOWN }
                }
            })
        } catch (_: Exception) {
            // If registration throws, the status comes only from this poll and later refresh()
            // calls.
            refresh()
        }

        try {
            ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    refresh()
                }
            }, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        } catch (_: Exception) {
            refresh()
        }
    }

    fun refresh() {
        synchronized(lock) {
            mutable.value = try {
                val active = manager.activeNetwork
                // Resets the tracked network to what was just polled, which is null when nothing
                // is active.
                defaultNetwork = active
                val capabilities = manager.getNetworkCapabilities(active)
                // Example: a network without the INTERNET capability gives OFFLINE, and null
                // capabilities give UNKNOWN.
                networkTransportStatus(
                    active != null,
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                )
            } catch (_: Exception) {
                // Failures from the manager give UNKNOWN instead of propagating.
                NetworkStatus.UNKNOWN
            }
        }
    }
}

/**
 * Order matters: (false, null) gives OFFLINE, while (true, null) gives UNKNOWN.
 */
fun networkTransportStatus(hasNetwork: Boolean, internet: Boolean?): NetworkStatus =
    when {
        !hasNetwork -> NetworkStatus.OFFLINE
        internet == null -> NetworkStatus.UNKNOWN
        !internet -> NetworkStatus.OFFLINE
        else -> NetworkStatus.ONLINE
    }
