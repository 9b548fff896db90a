/*
 * Turns a per-suggestion key function into an index lookup over a fixed list for lazy item keys.
 */
package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.search.SearchSuggestion

class SearchEntityRailKey(
    private val key: (SearchSuggestion) -> Any,
    private val items: List<SearchSuggestion>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
