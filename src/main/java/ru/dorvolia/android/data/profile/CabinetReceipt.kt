/*
 * Pairs a message with an optional launch URL, which defaults to null.
 */
package ru.dorvolia.android.data.profile

data class CabinetReceipt(
    val message: String,
    val launchUrl: String? = null,
)
