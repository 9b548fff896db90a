/*
 * Finished public book download, where the URI is always present.
 */
package ru.dorvolia.android.data.offline

data class PublicBookDownload(
	val key: String,
	val filename: String,
	val mime: String,
	val uri: String,
)
