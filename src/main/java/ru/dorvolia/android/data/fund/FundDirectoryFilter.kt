/*
 * Carries four optional directory criteria, each null unless a caller sets it.
 */
package ru.dorvolia.android.data.fund

data class FundDirectoryFilter(
    val type: String? = null,
    val from: String? = null,
    val to: String? = null,
    val year: Int? = null,
)
