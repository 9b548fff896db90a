/*
 * Wraps a list of suggestions with the partial and hasMore flags.
 */
package ru.dorvolia.android.data.search

data class SearchSuggestions(
    val results: List<SearchSuggestion>,
    val partial: Boolean,
    val hasMore: Boolean,
)
