/*
 * Download categories, each pairing a display label with a kind string; ALL has a null kind.
 */
package ru.dorvolia.android.ui.library

internal enum class DownloadCategory(val label: String, val kind: String?) {
    ALL("Всё", null), VIDEO("Видео", "video"), AUDIO("Аудио", "audio"), BOOKS("Книги", "book");
}
