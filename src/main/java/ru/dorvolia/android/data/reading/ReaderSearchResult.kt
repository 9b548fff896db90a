/*
 * One page of search hits plus the count of all matches, with loading and error state.
 */
package ru.dorvolia.android.data.reading

data class ReaderSearchResult(
    val query: String = "",
    val hits: List<ReaderSearchHit> = emptyList(),
    val total: Int = 0,
    val page: Int = 0,
    val loading: Boolean = false,
    val error: String? = null,
)
