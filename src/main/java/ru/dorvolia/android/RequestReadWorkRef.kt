/*
 * Turns requestReadWork, an extension on the openingWork flag, into a (Long) function value. The
 * app, pending-book state, scope and WorkApi are captured once, and each call supplies only the
 * work id.
 */
package ru.dorvolia.android

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.dorvolia.android.data.work.WorkApi
import ru.dorvolia.android.data.work.WorkBook

internal class RequestReadWorkRef(
    private val app: DorvoliaApplication,
    private val pendingBooks: MutableState<List<WorkBook>?>,
    private val scope: CoroutineScope,
    private val openingWork: MutableState<Boolean>,
    private val workApi: WorkApi,
) : (Long) -> Unit {
    override fun invoke(workId: Long): Unit {
                    openingWork.requestReadWork(app, pendingBooks, scope, workApi, workId)
                  }
  }
