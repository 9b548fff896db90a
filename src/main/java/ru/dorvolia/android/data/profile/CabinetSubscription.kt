/*
 * One subscription record; updatedAt and recipientId may be null, but recipientTitle is always
 * required.
 */
package ru.dorvolia.android.data.profile

data class CabinetSubscription(
    val id: Long,
    val amount: Double,
    val period: String,
    val active: Boolean,
    val updatedAt: String?,
    val recipientId: Long?,
    val recipientTitle: String,
)
