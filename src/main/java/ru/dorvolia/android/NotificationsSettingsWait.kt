/*
 * Suspends until the application's settings report that they have loaded.
 */
package ru.dorvolia.android

internal class NotificationsSettingsWait(private val application: DorvoliaApplication) :
    suspend () -> Unit {
    override suspend fun invoke() {
        application.settings.awaitLoaded()
    }
}
