/*
 * Resolves a tapped grid card back to its search suggestion by matching ids, then hands it to
 * searchResultsOpen with the stored callbacks.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.search.SearchSuggestion

/** finds the suggestion backing a grid card and opens it. */
internal class SuggestionForCard(
    private val row: List<SearchSuggestion>,
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
) : (HomeItem) -> Unit {
    override fun invoke(card: HomeItem) {
        // Ids are compared through asHomeItem, so the first match wins on duplicate ids, and first
        // throws NoSuchElementException when no row entry matches.
        val suggestion = row.first { it.asHomeItem().id == card.id }
        searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, suggestion)
    }
}
