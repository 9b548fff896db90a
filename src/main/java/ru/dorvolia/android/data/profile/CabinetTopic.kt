/*
 * Describes one topic by key, title and hint, flagging whether it uses recipients.
 */
package ru.dorvolia.android.data.profile

data class CabinetTopic(
    val key: String,
    val title: String,
    val hint: String,
    val usesRecipients: Boolean,
)
