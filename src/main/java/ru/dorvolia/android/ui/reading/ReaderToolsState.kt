/*
 * Reader tools state holding the quote source, highlights grouped by pair key, and reading rate.
 */
package ru.dorvolia.android.ui.reading

import ru.dorvolia.android.data.reading.ReaderQuoteText

data class ReaderToolsState(
    val source: ReaderQuoteText? = null,
    val highlights: Map<Pair<String, Int>, List<ReaderSavedHighlight>> = emptyMap(),
    val rate: Double? = null,
)
