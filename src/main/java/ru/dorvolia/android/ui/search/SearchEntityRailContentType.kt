/*
 * Turns a per-suggestion content-type function into an index lookup over a fixed list, as lazy
 * lists expect.
 */
package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.search.SearchSuggestion

class SearchEntityRailContentType(
    private val contentType: (SearchSuggestion) -> Any?,
    private val items: List<SearchSuggestion>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
