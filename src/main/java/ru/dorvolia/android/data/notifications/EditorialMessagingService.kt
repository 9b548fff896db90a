/*
 * Hands push-service callbacks to the app's notification repository, blocking the calling thread
 * for at most four seconds each time. A new installation id is stored only when it differs from
 * the saved one, and then a sync worker is queued. A pushed message is parsed and stored. If a
 * call times out or throws, the work is handed to a queued background worker instead.
 */
package ru.dorvolia.android.data.notifications

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ru.dorvolia.android.DorvoliaApplication

class EditorialMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        // Only well-formed 22-character installation ids are accepted
        if (!Regex("""^[\w-]{22}$""").matches(installationId)) return
        try {
            runBlocking {
                withTimeout(4_000) {
                    val repository = (application as DorvoliaApplication).notifications
                    // When the id matches the stored one, nothing is written and no sync is
                    // queued.
                    if (repository.settings.identity().fid == installationId) return@withTimeout
                    repository.settings.fid(installationId)
                    NotificationSyncWorker.enqueue(applicationContext)
                }
            }
        } catch (_: Exception) {
            // A timeout also lands here, so a sync is still queued even when the new id was never
            // stored.
            NotificationSyncWorker.enqueue(applicationContext)
        }
    }
    override fun onMessageReceived(message: RemoteMessage) {
        // Data that cannot be parsed is dropped without any fallback.
        val pushed = NotificationParser.fromPush(message.data) ?: return
        try {
            runBlocking {
                withTimeout(4_000) {
                    val repository = (application as DorvoliaApplication).notifications
                    repository.receive(pushed)
                }
            }
        } catch (_: Exception) {
            // Hand the push over to a background worker if it could not be stored in time
            try {
                // The raw data map is handed over, not the parsed value. The inner catch swallows
                // enqueue failures, so the push is then lost without a crash.
                NotificationReceiveWorker.enqueue(applicationContext, message.data)
            } catch (_: Exception) {
            }
        }
    }
}
