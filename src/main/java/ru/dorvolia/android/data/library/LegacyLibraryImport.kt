package ru.dorvolia.android.data.library

import android.database.Cursor

private fun Cursor.string(index: Int): String? =
    if (isNull(index)) null else getString(index).trim().takeIf { it.isNotEmpty() && it.length <= 2048 }

private fun Cursor.long(index: Int): Long? =
    if (isNull(index)) null else getString(index)?.toLongOrNull()

private fun Cursor.timestamp(index: Int): Long =
    long(index)?.takeIf { it in 1..<4_102_444_800_001 } ?: 0
