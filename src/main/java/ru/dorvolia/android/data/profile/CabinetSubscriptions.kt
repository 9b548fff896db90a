/*
 * Wraps a list of subscriptions as one cabinet data value.
 */
package ru.dorvolia.android.data.profile

data class CabinetSubscriptions(
    val items: List<CabinetSubscription>,
) : CabinetData
