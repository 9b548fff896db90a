/*
 * Looks up DownloadManager state for a set of download ids and returns it keyed by id.
 */
package ru.dorvolia.android.data.offline

import android.app.DownloadManager

internal fun offlineStates(manager: DownloadManager, ids: LongArray): Map<Long, SystemDownloadState> {
	// Zero and negative ids are dropped; if none remain, no query is made and the map is empty.
	val requested = ids.filter { it > 0 }.toLongArray()
	if (requested.isEmpty()) return emptyMap()
	val result = mutableMapOf<Long, SystemDownloadState>()

	// A null cursor, or ids the manager no longer knows, simply leave those ids out of the result.
	manager.query(DownloadManager.Query().setFilterById(*requested))?.use { cursor ->
		val idCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
		val statusCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
		val downloadedCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
		val totalCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
		// COLUMN_REASON carries the pause or failure reason code, kept here as error.
		val errorCol = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)

		while (cursor.moveToNext()) {
			result[cursor.getLong(idCol)] = SystemDownloadState(
				status = cursor.getInt(statusCol),
				downloadedBytes = cursor.getLong(downloadedCol),
				totalBytes = cursor.getLong(totalCol),
				error = cursor.getInt(errorCol),
			)
		}
	}

	return result
}
