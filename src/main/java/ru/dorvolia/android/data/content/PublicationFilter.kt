/*
 * Taxonomy and slug pair, each URL-encoded into a catalog page query.
 */
package ru.dorvolia.android.data.content

data class PublicationFilter(
    val taxonomy: String,
    val slug: String
)
