/*
 * Holds one donation row parsed from the cabinet donations section payload.
 */
package ru.dorvolia.android.data.profile

data class CabinetDonation(
    val id: Long,
    val amount: Double,
    val date: String?,
    val kind: String,
    val description: String?,
    val recipientId: Long?,
    val recipientTitle: String
)
