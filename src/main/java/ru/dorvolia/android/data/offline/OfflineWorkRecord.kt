/*
 * Stored summary of a work, with optional author and cover.
 */
package ru.dorvolia.android.data.offline

data class OfflineWorkRecord(
	val workId: Long,
	val reference: String,
	val title: String,
	val author: String?,
	val cover: String?,
	val updatedAt: Long,
)
