package ru.dorvolia.android.data.sync

// Room generates the same SavedSyncDao implementation for every database that holds saved_sync,
// so these databases share one copy of it.
typealias SavedSyncDao_Impl = SavedSyncDao_ReaderAnnotationDatabase_Impl
typealias SavedSyncDao_HistoryDatabase_Impl = SavedSyncDao_ReaderAnnotationDatabase_Impl
typealias SavedSyncDao_PdfPositionDatabase_Impl = SavedSyncDao_ReaderAnnotationDatabase_Impl
typealias SavedSyncDao_PersonalBookDatabase_Impl = SavedSyncDao_ReaderAnnotationDatabase_Impl
