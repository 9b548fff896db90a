/*
 * Holds owner, kind and identity strings, and equal fields compare equal.
 */
package ru.dorvolia.android.data.usage

internal data class StatisticSeen(
    val owner: String,
    val kind: String,
    val identity: String,
)
