/*
 * Rubric entry; terms() only builds ones with non-blank slug and title.
 */
package ru.dorvolia.android.data.content

data class PublicationTerm(
    val slug: String,
    val title: String
)
