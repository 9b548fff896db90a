/*
 * Holds one author of a work, with an optional link and an optional foreign-agent notice.
 */
package ru.dorvolia.android.data.work

data class WorkAuthor(
    val id: Long,
    val name: String,
    val href: String?,
    val foreignAgentNotice: String? = null,
)
