/*
 * Queues a page's video offline; true when the store's returned count exceeds zero.
 */
package ru.dorvolia.android.ui.work

import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.data.work.WorkPage

internal suspend fun enqueueVideo(app: DorvoliaApplication, page: WorkPage): Boolean {
    return app.offlineStore.enqueueAll(page, "video") > 0
}
