/*
 * Immutable record of one issue; only sentAt may be null.
 */
package ru.dorvolia.android.data.profile

data class CabinetDelivery(
    val issueId: Long,
    val title: String,
    val mailingTitle: String,
    val sentAt: String?,
    val viewUrl: String,
)
