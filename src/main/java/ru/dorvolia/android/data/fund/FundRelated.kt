/*
 * Holds a related item's title with an optional summary, link and date.
 */
package ru.dorvolia.android.data.fund

data class FundRelated(val title: String, val summary: String?, val url: String?, val date: String?)
