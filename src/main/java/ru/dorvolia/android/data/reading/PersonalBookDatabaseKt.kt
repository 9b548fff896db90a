@file:JvmName("PersonalBookDatabaseKt")

package ru.dorvolia.android.data.reading

/**
 * Takes the first 15 hex digits, which is 60 bits and so never negative, floors the value at 1 and
 * negates it. The result is always at most -1: a prefix "00000000000000a" gives -10.
 */
internal fun personalBookId(digest: String): Long =
    -digest
        .take(15)
        .toLong(16)
        .coerceAtLeast(1L)

/**
 * The whole string must match, so uppercase hex or a digest of any length but 64 returns false.
 */
internal fun personalBookVersion(version: String): Boolean =
    version.matches(Regex("local-fb2:[a-f0-9]{64}"))
