/*
 * Pairs an owner with a clock (default 0) and an initialized flag (default false).
 */
package ru.dorvolia.android.data.library

data class LibraryMetaRecord(
    val owner: String,
    val clock: Long = 0L,
    val initialized: Boolean = false
)
