/*
 * Returns null for every suggestion, giving all items one content type.
 */
package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.search.SearchSuggestion

object SearchEntityRailNoContentType : (SearchSuggestion) -> Nothing? {
    override fun invoke(s: SearchSuggestion): Nothing? = null
}
