@file:JvmName("NetworkMonitorKt")

package ru.dorvolia.android.data.network

fun networkTransportStatus(hasNetwork: Boolean, internet: Boolean?): NetworkStatus =
    when {
        !hasNetwork -> NetworkStatus.OFFLINE
        // The network exists but its capabilities are unknown, so this is neither ONLINE nor
        // OFFLINE.
        internet == null -> NetworkStatus.UNKNOWN
        !internet -> NetworkStatus.OFFLINE
        else -> NetworkStatus.ONLINE
    }
