/*
 * Hands one playback track of a page to the offline store and returns the store's Boolean result
 * unchanged.
 */
package ru.dorvolia.android.ui.work

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackTrack

internal suspend fun enqueueTrack(
    app: DorvoliaApplication,
    page: WorkPage,
    track: PlaybackTrack,
): Boolean {
    return app.offlineStore.enqueueTrack(page, track)
}
