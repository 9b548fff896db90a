package ru.dorvolia.android.data.offline

import java.util.Locale

/**
 * Size for download lists in Russian units: 512 gives "512 Б", 1536 gives "1,5 КБ".
 */
fun formatDownloadBytes(bytes: Long): String {
    val value = bytes.coerceAtLeast(0L).toDouble()
    val units = listOf("Б", "КБ", "МБ", "ГБ")
    var scaled = value
    var unit = 0
    while (scaled >= 1024.0 && unit < units.lastIndex) {
        scaled /= 1024.0
        unit++
    }
    return if (unit == 0) "${bytes.coerceAtLeast(0L)} ${units[0]}"
    else String.format(Locale.forLanguageTag("ru"), "%.1f %s", scaled, units[unit])
}
