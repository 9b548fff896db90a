/*
 * Runs an edit as a coroutine body and shows the caller's failure text on any exception except
 * cancellation.
 */
package ru.dorvolia.android.ui.library

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class EditRunner(
    private val action: suspend () -> Unit,
    private val model: MineViewModel,
    private val failure: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            model.message(failure)
        }
    }
}
