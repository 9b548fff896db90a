/*
 * Notes when one owner's entry, named by shelf and id, was removed.
 */
package ru.dorvolia.android.data.library

data class LibraryRemovalRecord(
    val owner: String,
    val shelf: String,
    val id: String,
    val removedAt: Long
)
