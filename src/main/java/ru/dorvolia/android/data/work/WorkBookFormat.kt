/*
 * One format a book file comes in: a download URL and whether it is readable.
 */
package ru.dorvolia.android.data.work

data class WorkBookFormat(
    val key: String,
    val label: String,
    val url: String,
    val readable: Boolean,
)
