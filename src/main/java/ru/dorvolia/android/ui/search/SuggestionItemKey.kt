/*
 * Turns an index into the key of the suggestion at that position; unlike ItemKey, the result is
 * non-null.
 */
package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.search.SearchSuggestion

// Ключ элемента ленивого списка по его индексу.
class SuggestionItemKey(
    private val key: (SearchSuggestion) -> Any,
    private val items: List<SearchSuggestion>,
) : (Int) -> Any {

            override fun invoke(p1: Int): Any {
                return key(items[p1])
            }
        }
