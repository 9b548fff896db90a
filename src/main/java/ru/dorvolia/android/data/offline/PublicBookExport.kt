/*
 * Export state of a book: the URI starts unset and every flag starts false.
 */
package ru.dorvolia.android.data.offline

data class PublicBookExport(
	val key: String,
	val filename: String,
	val mime: String,
	val uri: String? = null,
	val reported: Boolean = false,
	val failed: Boolean = false,
	val removeSource: Boolean = false,
)
