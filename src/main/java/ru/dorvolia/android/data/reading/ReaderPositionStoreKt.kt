@file:JvmName("ReaderPositionStoreKt")

package ru.dorvolia.android.data.reading

import kotlin.math.abs

/**
 * abs of NaN or infinity fails this check, so such fractions are rejected.
 */
internal fun ReaderProgress.isValidPosition() = bookId > 0 && updatedAt > 0 && segmentId.isNotBlank() && segmentId.length <= 1024 &&
    contentVersion.length <= 256 && paragraphFingerprint.length <= 128 && abs(chapterFraction) <= Float.MAX_VALUE && abs(paragraphFraction) <= Float.MAX_VALUE

/**
 * Fractions count only when characterOffset is negative.
 */
fun ReaderProgress.samePlace(other: ReaderProgress) =
    bookId == other.bookId && segmentId == other.segmentId && paragraphIndex == other.paragraphIndex && characterOffset == other.characterOffset &&
        paragraphFingerprint == other.paragraphFingerprint && (characterOffset >= 0 || chapterFraction == other.chapterFraction && paragraphFraction == other.paragraphFraction)
