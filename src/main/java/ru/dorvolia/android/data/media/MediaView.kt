/*
 * Lists media views, each pairing a display title with an apiType string.
 */
package ru.dorvolia.android.data.media

enum class MediaView(val title: String, val apiType: String) {
    /**
     * Six entries share apiType "all", so apiType alone cannot tell these views apart.
     */
    OVERVIEW("Обзор", "all"),
    CATEGORIES("Каталог", "all"),
    ALL("Все", "all"),
    AUDIO("Аудио", "audio"),
    VIDEO("Видео", "video"),
    BOOK("Книги", "book"),
    AUTHORS("Авторы", "all"),
    TOPICS("Темы", "all"),
    CONTINUE("Продолжить", "all"),
}
