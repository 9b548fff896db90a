/*
 * Wraps one suggestion with the callbacks searchResultsOpen needs, giving a no-argument action
 * that routes that suggestion when run.
 */
package ru.dorvolia.android.ui.search

import android.content.Context
import ru.dorvolia.android.data.search.SearchSuggestion

/** Opens the given suggestion. */
internal class OpenSuggestionAction(
    private val hit: SearchSuggestion,
    private val onOpenResult: () -> Unit,
    private val onFile: (Long, Long, String) -> Unit,
    private val onWork: (Long) -> Unit,
    private val onAuthor: (Long, String) -> Unit,
    private val onCategory: ((Long, String) -> Unit)?,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // All routing is delegated, with the stored hit passed last, after the callbacks and
        // context.
        searchResultsOpen(onOpenResult, onFile, onWork, onAuthor, onCategory, context, hit)
    }
}
