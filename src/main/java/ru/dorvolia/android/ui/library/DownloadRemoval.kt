package ru.dorvolia.android.ui.library

/**
 * Lists default to empty, so callers set only the kinds they remove.
 */
internal data class DownloadRemoval(val title: String, val fileKeys: List<String> = emptyList(), val bookIds: List<Long> = emptyList(), val cancelBookIds: List<Long> = emptyList(), val pendingOnly: Boolean = false)
