/*
 * Keeps a stack of at most 20 reader positions, stored as JSON strings in Compose state. push
 * appends a position and drops the oldest entries past the cap, and pop takes positions from the
 * newest end. The Saver keeps the history across saved-state restoration, and the remember helper
 * starts a fresh history for each book and owner.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.setValue
import org.json.JSONObject
import ru.dorvolia.android.data.reading.ReaderProgress
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveable

/** Bounded, saveable history of reader positions. */
class ReaderReturnHistory(
    initial: List<String> = emptyList(),
) {
    /**
     * The cap also applies to restored input: 25 initial entries keep only the last 20.
     */
    var places: List<String> by mutableStateOf(initial.takeLast(ReturnHistoryCapacity))
        private set

    val available: Boolean get() = places.isNotEmpty()

    fun push(value: ReaderProgress) {
        places =
            (places + value.toJson().toString())
                .takeLast(ReturnHistoryCapacity)
    }

    fun pop(): ReaderProgress? {
        while (places.isNotEmpty()) {
            val next = places.last()
            places = places.dropLast(1)
            // An entry that fails to parse is already removed, and the loop moves on to the next
            // older one.
            runCatching { ReaderProgress.fromJson(JSONObject(next), true) }.getOrNull()?.let {
                return it
            }
        }
        return null
    }

    companion object {
        val Saver: Saver<ReaderReturnHistory, Any> =
            listSaver<ReaderReturnHistory, String>(
                save = { it.places },
                restore = { ReaderReturnHistory(it) },
            )
    }
}

private const val ReturnHistoryCapacity = 20

@Composable
fun rememberReaderReturnHistory(
    bookId: Long,
    owner: String,
): ReaderReturnHistory =
    rememberSaveable(bookId, owner, saver = ReaderReturnHistory.Saver) {
        ReaderReturnHistory()
    }
