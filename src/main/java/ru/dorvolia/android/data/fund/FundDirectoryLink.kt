/*
 * Describes one link by id, title, description, url and external flag.
 */
package ru.dorvolia.android.data.fund

data class FundDirectoryLink(
    val id: String,
    val title: String,
    val description: String,
    val url: String,
    val external: Boolean,
)
