/*
 * Copies each guest position to the owner inside one transaction, deletes every guest row, then
 * drops cached guest entries that are not newer than the stored rows.
 */
package ru.dorvolia.android.data.reading.pdf

// Moves guest positions to the owner unless the owner already has a newer or equal one.
internal fun PdfPositionStore.claimGuestPositionsTransaction(owner: String): List<PdfRecord> {
    val records = db.records().positions("guest")
    for (record in records) {
        val current = db.records().get(record.bookId, owner)
        if (current == null || record.position.savedAt > current.position.savedAt) db.records().put(
            record.copy(
                owner = owner
            )
        )
    }
    db.records().clearPositions("guest")
    synchronized(pending) {
        records.forEach { guest ->
            val key = "guest:${guest.bookId}"
            // A cached guest entry newer than its stored row stays in pending; a missing entry
            // counts as savedAt 0 and is removed.
            if ((pending[key]?.position?.savedAt ?: 0L) <= guest.position.savedAt) pending.remove(
                key
            )
        }
    }
    // Every former guest record is returned under the new owner, including ones that did not
    // overwrite the owner's row.
    return records.map { it.copy(owner = owner) }
}
