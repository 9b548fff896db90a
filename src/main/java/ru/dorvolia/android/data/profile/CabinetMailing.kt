/*
 * A mailing with periodicity, issue count and channel flags flattened from nested JSON.
 */
package ru.dorvolia.android.data.profile

data class CabinetMailing(
    val id: Long,
    val title: String,
    val description: String?,
    val periodicityDays: Int,
    val issueCount: Int,
    val emailActive: Boolean,
    val emailPending: Boolean,
    val maxActive: Boolean
)
