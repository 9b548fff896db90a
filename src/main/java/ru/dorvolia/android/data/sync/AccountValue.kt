/*
 * One synced account entry: key, item id, body text and update time.
 */
package ru.dorvolia.android.data.sync

data class AccountValue(val key: String, val id: String, val body: String, val updatedAt: Long)
