/*
 * Rubric lists for one kind; authors defaults to empty when omitted.
 */
package ru.dorvolia.android.data.content

data class PublicationTaxonomy(
    val categories: List<PublicationTerm>,
    val tags: List<PublicationTerm>,
    val authors: List<PublicationTerm> = emptyList()
)
