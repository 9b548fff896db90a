/*
 * Connectivity result; UNKNOWN covers missing capabilities or failed queries.
 */
package ru.dorvolia.android.data.network

enum class NetworkStatus {
    UNKNOWN,
    OFFLINE,
    ONLINE,
}
