/*
 * Turns the stored routing callbacks into a one-argument handler that opens whatever suggestion it
 * receives through searchResultsOpen.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import ru.dorvolia.android.data.search.SearchSuggestion

/** Opens a picked suggestion. */
internal class SuggestionOpener(
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
) : (SearchSuggestion) -> Unit {
    override fun invoke(suggestion: SearchSuggestion) {
        // The suggestion comes from the caller on each call rather than from a stored field.
        searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, suggestion)
    }
}
