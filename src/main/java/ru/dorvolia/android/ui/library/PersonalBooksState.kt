/*
 * Personal books list, with a busy flag and optional error and notice texts.
 */
package ru.dorvolia.android.ui.library

import ru.dorvolia.android.data.reading.PersonalBook

data class PersonalBooksState(
    val books: List<PersonalBook> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val notice: String? = null,
)
