/*
 * Builds public download descriptions from the store's completed exports, read under the store
 * lock, or from a given export list.
 */
package ru.dorvolia.android.data.offline

fun OfflineStore.publicDownloadList(): List<PublicBookDownload> = synchronized(lock) {
    dao.completedExports().map {
        PublicBookDownload(it.key, it.filename, it.mime, it.uri!!)
    }
}

/**
 * Exports without a uri are skipped.
 */
fun OfflineStore.toPublicDownloads(exports: List<PublicBookExport>): List<PublicBookDownload> =
    exports.mapNotNull { export -> export.uri?.let { PublicBookDownload(export.key, export.filename, export.mime, it) } }
