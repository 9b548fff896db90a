/*
 * Pairs a document title with a url that may be null.
 */
package ru.dorvolia.android.data.fund

data class FundDocument(
    val title: String,
    val url: String?,
)
