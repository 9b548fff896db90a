package ru.dorvolia.android.data.reading

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Zero-based indexes print one-based, e.g. chapter 2 shows as Глава 3; a negative offset shows as
 * символ 1.
 */
fun ReaderAnnotation.locationLabel(): String {
    val page = pageNumber?.let { "Страница $it${pageCount?.let { total -> " из $total" } ?: ""} · " }.orEmpty()
    val progress = bookFraction?.let { " · ${(it * 100f).toInt()}% книги" }.orEmpty()
    return "${page}Глава ${position.chapterIndex + 1}, абзац ${position.paragraphIndex + 1}, символ ${position.characterOffset.coerceAtLeast(0) + 1}$progress"
}
fun bookmarkCreatedLabel(time: Long): String = SimpleDateFormat("dd.MM.yyyy · HH:mm", Locale.getDefault()).format(Date(time))
