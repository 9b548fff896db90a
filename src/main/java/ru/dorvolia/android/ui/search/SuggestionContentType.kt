package ru.dorvolia.android.ui.search

import ru.dorvolia.android.data.search.SearchSuggestion

// Тип содержимого элемента ленивого списка по его индексу.
class SuggestionContentType(
    private val contentType: (SearchSuggestion) -> Any?,
    private val items: List<SearchSuggestion>,
) : (Int) -> Any? {

            override fun invoke(p1: Int): Any? {
                // The index must lie within items. The type comes from the suggestion, not from
                // its position.
                return contentType(items[p1])
            }
        }
