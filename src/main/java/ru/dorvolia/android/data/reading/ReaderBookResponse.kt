/*
 * Pairs an optional parsed book with its etag and an unchanged flag.
 */
package ru.dorvolia.android.data.reading

data class ReaderBookResponse(val book: ReaderBook?, val etag: String?, val unchanged: Boolean = false)
