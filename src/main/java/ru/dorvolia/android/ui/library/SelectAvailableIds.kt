/*
 * Passes ids through only when available; [1, 2] with false gives an empty list.
 */
package ru.dorvolia.android.ui.library

internal fun selectAvailableIds(ids: List<Long>, available: Boolean): List<Long> =
    if (available) ids else emptyList()
