package ru.dorvolia.android.data.offline

fun OfflineStore.publicDownloadList(): List<PublicBookDownload> = synchronized(lock) {
    dao.completedExports().map {
        // Throws if a completed export has no URI.
        PublicBookDownload(it.key, it.filename, it.mime, it.uri!!)
    }
}
