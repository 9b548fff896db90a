/*
 * Binds the application, pending-book state, scope, opening flag and work API into a callback that
 * takes only a work ID.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkBook

/** Forwards a read request for a work to requestReadWork. */
private class RequestReadWorkHandler(
    private val app: DorvoliaApplication,
    private val pendingBooks: MutableState<List<WorkBook>?>,
    private val scope: CoroutineScope,
    private val openingWork: MutableState<Boolean>,
    private val workApi: WorkApi,
) : (Long) -> Unit {
    override fun invoke(workId: Long) {
        // The opening-work flag is the receiver of requestReadWork, and this call returns nothing.
        openingWork.requestReadWork(app, pendingBooks, scope, workApi, workId)
    }
}
