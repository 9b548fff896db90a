/*
 * Clears one rail for an owner through the view model. A progress flag in Compose state is raised
 * around the call, and the pending rail is cleared only on success.
 */
package ru.dorvolia.android.ui.library

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.dorvolia.android.data.library.MineRail

internal class ClearRail(
    private val model: MineViewModel,
    private val owner: String,
    private val rail: MineRail,
    private val clearingRail: MutableState<Boolean>,
    private val clearRail: MutableState<MineRail?>,
    private val message: MutableState<String?>,
) {
    suspend operator fun invoke() {
        clearingRail.value = true
        try {
            model.clearRail(owner, rail)
            clearRail.value = null
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it is not reported as a failed clear.
            throw cause
        } catch (_: Exception) {
            message.value = "Не удалось очистить ленту. Попробуйте ещё раз."
        } finally {
            clearingRail.value = false
        }
    }
}
