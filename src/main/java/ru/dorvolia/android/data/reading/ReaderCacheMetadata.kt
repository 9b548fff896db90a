/*
 * Records a cached book's version, etag, and pinned and available flags.
 */
package ru.dorvolia.android.data.reading

data class ReaderCacheMetadata(val version: String, val etag: String?, val pinned: Boolean, val available: Boolean)
