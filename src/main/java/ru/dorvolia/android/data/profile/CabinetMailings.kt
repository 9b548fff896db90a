/*
 * Holds mailing items and their deliveries together as one cabinet data value.
 */
package ru.dorvolia.android.data.profile

data class CabinetMailings(
    val items: List<CabinetMailing>,
    val deliveries: List<CabinetDelivery>,
) : CabinetData
