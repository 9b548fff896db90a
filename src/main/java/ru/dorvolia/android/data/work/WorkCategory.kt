/*
 * A category a work is filed under, with an optional link.
 */
package ru.dorvolia.android.data.work

data class WorkCategory(
    val id: Long,
    val name: String,
    val href: String?,
)
