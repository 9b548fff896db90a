package ru.dorvolia.android.data.search

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import ru.dorvolia.android.data.storage.PreferenceFiles

val Context.searchHistoryData: DataStore<Preferences>
    get() = PreferenceFiles.open(this, "search_history")

/**
 * Returns previous unchanged when the cleaned query is shorter than 3 characters or is the literal
 * "null"; otherwise the new query goes first.
 */
fun updatedSearchHistory(previous: List<String>, raw: String): List<String> {
    // Collapses runs of whitespace and caps the length at 160, e.g. "  a   bcd " becomes "a bcd".
    val query = raw.trim().replace(Regex("\\s+"), " ").take(160)
    if (query.length < 3 || query == "null") return previous
    val normalized = query.lowercase()
    // Earlier entries that match ignoring case are dropped, so the newest spelling wins; at most
    // 10 entries are kept, newest first.
    return (listOf(query) + previous.filterNot { it.lowercase() == normalized }).take(10)
}
