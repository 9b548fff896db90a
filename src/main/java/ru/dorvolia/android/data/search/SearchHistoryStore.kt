/*
 * Keeps up to ten recent search queries in a DataStore preferences file as one JSON array string
 * and exposes them as a StateFlow. PreferenceState decodes the stored string into the state.
 * rememberQuery rewrites that string through updatedSearchHistory, which trims input, collapses
 * spaces, ignores short queries and moves case-insensitive duplicates to the front.
 */
package ru.dorvolia.android.data.search

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import ru.dorvolia.android.data.storage.PreferenceState
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

class SearchHistoryStore(
    context: Context,
    scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    onError: () -> Unit = {},
) {
    private val key = stringPreferencesKey("queries")
    private val storage = PreferenceState(
        dataStore = context.applicationContext.searchHistoryData,
        initial = emptyList<String>(),
        decode = { prefs -> decode(prefs[key]) },
        scope = scope,
        onError = onError,
    )
    val queries: StateFlow<List<String>> = storage.state

    fun rememberQuery(query: String) {
        storage.update {
            // The new list is built from the value inside the preferences being edited, decoded
            // again.
            this[key] = JSONArray(updatedSearchHistory(decode(this[key]), query)).toString()
        }
    }

    suspend fun awaitLoaded() = storage.awaitLoaded()

    suspend fun flush() = storage.flush()

    private fun decode(value: String?): List<String> {
        // Отсутствующее или слишком длинное сохранённое значение считается пустым списком.
        return try {
            // Stored values longer than 8 KiB are treated as empty.
            val safeJson = value?.takeIf { it.length <= 8 * 1024 } ?: "[]"
            // Only the first ten entries are read. They are reversed and replayed through
            // updatedSearchHistory so the stored order returns with normalisation reapplied; for
            // example [b, a] replays a, then b, giving [b, a].
            val array = JSONArray(safeJson)
            (0 until minOf(array.length(), 10))
                .mapNotNull { array.optString(it).takeIf(String::isNotBlank) }
                .asReversed()
                .fold(emptyList(), ::updatedSearchHistory)
        } catch (e: Exception) {
            // Any parse error yields an empty history instead of breaking the state.
            emptyList()
        }
    }
}

val Context.searchHistoryData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "search_history")

/**
 * For example, "  Hello   World " becomes "Hello World" and replaces an earlier "hello world" at
 * the front, and the list is capped at ten.
 */
fun updatedSearchHistory(previous: List<String>, raw: String): List<String> {
    val query = raw.trim().replace(Regex("\\s+"), " ").take(160)
    // Queries shorter than three characters, or equal to "null", leave the list unchanged.
    if (query.length < 3 || query == "null") return previous
    val normalized = query.lowercase()
    return (listOf(query) + previous.filterNot { it.lowercase() == normalized }).take(10)
}
