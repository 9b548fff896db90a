package ru.dorvolia.android.data.bible.reader

/**
 * Insertion order is kept for display; "yellow" matches the colorKey column default.
 */
val BIBLE_BOOKMARK_COLORS: LinkedHashMap<String, String> = linkedMapOf(
    "yellow" to "Жёлтый",
    "green" to "Зелёный",
    "blue" to "Голубой",
    "pink" to "Розовый",
    "purple" to "Лиловый",
)
