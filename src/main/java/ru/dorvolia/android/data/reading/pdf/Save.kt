/*
 * Caches the position through remember, then in one transaction stores it normalized unless the
 * owner's stored row is newer, sends negative-id positions to personalSync and trims the table.
 */
package ru.dorvolia.android.data.reading.pdf

internal fun PdfPositionStore.savePosition(record: PdfRecord) {
    if (record.bookId == 0L) return
    // The cache is updated outside the transaction, so it changes even when the stored row wins
    // below.
    remember(record)
    db.runInTransaction {
        val current = db.records().get(record.bookId, record.owner)
        // A newer stored position for the same owner wins.
        if (current?.owner == record.owner && (current?.position?.savedAt ?: Long.MIN_VALUE) > record.position.savedAt) return@runInTransaction
        db.records()
            .put(
                record.copy(
                    position = record.position.normalized(),
                    options = record.options.normalized(),
                    totalPages = record.totalPages.coerceAtLeast(0)
                )
            )
        // Negative book ids are synced under the id as text, stamped with savedAt.
        if (record.bookId < 0) personalSync.changed(
            record.owner,
            record.bookId.toString(),
            personalPositionJson(record),
            record.position.savedAt
        )
        db.records().trim()
    }
}
