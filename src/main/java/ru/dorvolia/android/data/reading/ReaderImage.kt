/*
 * Holds an image's content type together with its data as a string.
 */
package ru.dorvolia.android.data.reading

data class ReaderImage(
    val contentType: String,
    val data: String,
)
