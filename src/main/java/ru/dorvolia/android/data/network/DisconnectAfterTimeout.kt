package ru.dorvolia.android.data.network

import java.net.HttpURLConnection

import kotlinx.coroutines.delay

// Watchdog: closes the connection once the timeout plus a grace period has passed, or when cancelled.
internal suspend fun disconnectAfterTimeout(timeoutMs: Int, connection: HttpURLConnection) {
    try {
        // With timeoutMs 15000 this waits 23000 ms; adding 8000L makes the sum a Long, so it
        // cannot overflow Int.
        delay(timeoutMs + 8000L)
    } finally {
        connection.disconnect()
    }
}
