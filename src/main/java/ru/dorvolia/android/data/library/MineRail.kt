/*
 * Lists the rails of the user's own section, each with a display title and at most one source: a
 * library shelf, a set of history kinds, or a download kind string. Entries that set no source,
 * such as HISTORY_CAMPAIGNS and PERSONAL_BOOKS, carry only a title.
 */
package ru.dorvolia.android.data.library

import ru.dorvolia.android.data.history.HistoryKind

enum class MineRail(
    val title: String,
    val shelf: LibraryShelf? = null,
    val historyKinds: Set<HistoryKind> = emptySet(),
    val downloadKind: String? = null
) {
    FAVORITE_WORKS("Избранные произведения", LibraryShelf.FAVORITE_WORKS),
    FAVORITE_FILES("Избранные файлы", LibraryShelf.FAVORITE_FILES),
    FAVORITE_AUTHORS("Избранные авторы", LibraryShelf.FAVORITE_AUTHORS),
    FAVORITE_CAMPAIGNS("Избранные сборы фонда", LibraryShelf.FAVORITE_CAMPAIGNS),
    FAVORITE_ARTICLES("Избранные статьи", LibraryShelf.FAVORITE_ARTICLES),
    LATER_WORKS("Произведения на потом", LibraryShelf.LATER_WORKS),
    LATER_FILES("Файлы на потом", LibraryShelf.LATER_FILES),
    LATER_CAMPAIGNS("Сборы фонда на потом", LibraryShelf.LATER_CAMPAIGNS),
    LATER_ARTICLES("Статьи на потом", LibraryShelf.LATER_ARTICLES),
    HISTORY_AUDIO("Вы слушали", historyKinds = setOf(HistoryKind.AUDIO)),
    HISTORY_VIDEO("Вы смотрели", historyKinds = setOf(HistoryKind.VIDEO)),
    /**
     * This one rail gathers three history kinds: books, articles and Bible.
     */
    HISTORY_READING(
        "Вы читали",
        historyKinds = setOf(HistoryKind.BOOK, HistoryKind.ARTICLE, HistoryKind.BIBLE)
    ),
    HISTORY_VISITS("Вы открывали", historyKinds = setOf(HistoryKind.WORK)),
    HISTORY_CAMPAIGNS("История помощи"),
    PERSONAL_BOOKS("Свои книги"),
    DOWNLOAD_VIDEO("Скачанное видео", downloadKind = "video"),
    DOWNLOAD_AUDIO("Скачанное аудио", downloadKind = "audio"),
    DOWNLOAD_BOOKS("Скачанные книги", downloadKind = "book"),
    DOWNLOAD_QUEUE("Загружается сейчас", downloadKind = "queue")
}
