/*
 * Runs a legacy media import for a profile and preview. Each call builds a new LegacyMediaTransfer
 * from the application and its playback, history and offline stores, and returns the Int from its
 * apply.
 */
package ru.dorvolia.android

import ru.dorvolia.android.data.library.LegacyMediaPreview
import ru.dorvolia.android.data.library.LegacyMediaTransfer

internal class LegacyImportAction(private val application: DorvoliaApplication) :
    suspend (String, LegacyMediaPreview) -> Int {
    override suspend fun invoke(profile: String, preview: LegacyMediaPreview): Int =
        LegacyMediaTransfer(
            application,
            application.playbackStore,
            application.historyStore,
            application.offlineStore,
        ).apply(profile, preview)
}
