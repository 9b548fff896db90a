/*
 * Builds short Russian-language statistic lines from a LocalStatistics snapshot, and
 * chooseSplashStatistic returns one of them at random. Missing map entries and a null recipient
 * count are read as zero. Simple counts appear only when positive, and combined lines appear only
 * when their guards hold, so an empty snapshot yields an empty list and a null choice. Durations
 * and counted nouns are worded through formatDuration and statisticNumber, which pick the Russian
 * plural form.
 */
package ru.dorvolia.android.data.usage

import kotlin.random.Random
import ru.dorvolia.android.data.library.LibraryShelf

internal fun splashStatisticsFacts(value: LocalStatistics): List<String> {
    val facts = mutableListOf<String>()
    // A kind absent from the map reads as zero, so it adds no line through add.
    fun opened(kind: LocalStatisticKind): Int = value.opened[kind] ?: 0
    fun saved(shelf: LibraryShelf): Int = value.shelves[shelf] ?: 0
    fun add(label: String, number: Int) {
        // Zero and negative numbers are dropped, so every labelled line shows a positive count.
        if (number > 0) facts += "$label: $number"
    }
    val books = opened(LocalStatisticKind.BOOK)
    val works = opened(LocalStatisticKind.WORK)
    val audio = opened(LocalStatisticKind.AUDIO)
    val video = opened(LocalStatisticKind.VIDEO)
    val blogArticles = opened(LocalStatisticKind.BLOG)
    val bibleArticles = opened(LocalStatisticKind.BIBLE_ARTICLE)
    val newsArticles = opened(LocalStatisticKind.FUND_ARTICLE)
    // This sum of the three article kinds is reused by several combined lines below.
    val allArticles = blogArticles + bibleArticles + newsArticles
    add("Открыто книг", books)
    add("Открыто произведений", works)
    add("Аудиофайлов в истории", audio)
    add("Видеофайлов в истории", video)
    add("Открыто статей блога", blogArticles)
    add("Открыто библейских статей", bibleArticles)
    add("Открыто новостей фонда", newsArticles)
    add("Открыто мест в Библии", opened(LocalStatisticKind.BIBLE_LOCATION))

    val quotes = value.annotations.quotes
    val bookmarks = value.annotations.bookmarks
    add("Сохранено цитат", quotes)
    add("Поставлено закладок", bookmarks)
    add("Книг с вашими заметками", value.annotations.books)

    val favoriteWorks = saved(LibraryShelf.FAVORITE_WORKS)
    val favoriteAuthors = saved(LibraryShelf.FAVORITE_AUTHORS)
    val favoriteFiles = saved(LibraryShelf.FAVORITE_FILES)
    val laterWorks = saved(LibraryShelf.LATER_WORKS)
    val laterFiles = saved(LibraryShelf.LATER_FILES)
    add("Произведений в избранном", favoriteWorks)
    add("Авторов в избранном", favoriteAuthors)
    add("Файлов в избранном", favoriteFiles)
    add("Произведений на потом", laterWorks)
    add("Файлов на потом", laterFiles)

    // A null recipient count is treated as zero, which leaves this line out.
    val helpedPeople = value.helpedRecipients ?: 0
    add("Получателей вашей помощи", helpedPeople)

    val openedBooksAndArticles = books + allArticles
    val openedReadableMaterials = openedBooksAndArticles + works
    val openedStoredFiles = audio + video
    // For example, 2 books, 3 articles, 1 work, 4 audio and 0 video give 5 + 1 + 4 = 10.
    add("Всего открыто материалов", openedReadableMaterials + openedStoredFiles)
    add("Открыто книг и статей", openedBooksAndArticles)
    add("Открыто статей и новостей", allArticles)
    add("Аудио и видеофайлов в истории", openedStoredFiles)

    val savedItems = favoriteWorks + favoriteAuthors + favoriteFiles
    add("Всего записей в избранном", savedItems)
    add("Произведений и файлов в избранном", favoriteWorks + favoriteFiles)

    val savedForLater = laterWorks + laterFiles
    add("Всего записей на потом", savedForLater)
    add("Произведений в избранном и на потом", favoriteWorks + laterWorks)
    add("Файлов в избранном и на потом", favoriteFiles + laterFiles)

    val annotations = quotes + bookmarks
    add("Всего цитат и закладок", annotations)

    // This counts the kinds with a positive value rather than summing them, so BOOK 3 and AUDIO 0
    // give 1.
    val materialKinds = value.opened.count { it.value > 0 }
    add("Видов материалов в вашей истории", materialKinds)
    val occupiedShelves = value.shelves.count { it.value > 0 }
    add("Заполнено личных полок", occupiedShelves)

    if (openedStoredFiles > 0) {
        facts += "В истории файлов: аудио — $audio, видео — $video"
    }
    if (openedBooksAndArticles > 0) {
        facts += "Открыто: книг — $books, статей — $allArticles"
    }
    if (blogArticles > 0 && bibleArticles > 0) {
        facts += "Открыто статей: блога — $blogArticles, библейских — $bibleArticles"
    }
    if (favoriteWorks > 0 && favoriteAuthors > 0) {
        facts += "В избранном: произведений — $favoriteWorks, авторов — $favoriteAuthors"
    }
    if (favoriteFiles > 0 && laterFiles > 0) {
        facts += "Сохранено файлов: любимых — $favoriteFiles, на потом — $laterFiles"
    }
    if (laterWorks > 0 && laterFiles > 0) {
        facts += "На потом: произведений — $laterWorks, файлов — $laterFiles"
    }
    if (annotations > 0) {
        facts += "Сохранено: цитат — $quotes, закладок — $bookmarks"
        if (quotes > 0 && bookmarks > 0) {
            // The Long factor keeps the product in Long, and integer division truncates: 3 quotes
            // and 5 bookmarks give 300 / 8 = 37.
            val quoteShare = quotes * 100L / annotations
            facts += "Доля цитат среди ваших заметок: $quoteShare%"
        }
        // The second condition keeps the average at least 1, and the division truncates: 7 notes
        // over 3 books give 2.
        if (value.annotations.books > 0 && annotations >= value.annotations.books) {
            facts += "В среднем заметок на книгу: ${annotations / value.annotations.books}"
        }
    }

    // A single launch is not reported.
    if (value.launches > 1L) {
        facts += "Приложение открывалось: ${statisticNumber(value.launches, "раз|раза|раз")}"
    }
    // The value is truncated to whole minutes, so under one minute no time lines are added.
    val foregroundMinutes = value.foregroundMillis / 60_000L
    if (foregroundMinutes > 0) {
        facts += "Время в приложении: ${formatDuration(foregroundMinutes)}"
        facts += "Проведено в приложении минут: $foregroundMinutes"
        if (foregroundMinutes >= 60) {
            facts += "Проведено в приложении полных часов: ${foregroundMinutes / 60}"
        }
        if (foregroundMinutes >= 24 * 60) {
            facts += "Проведено в приложении полных суток: ${foregroundMinutes / (24 * 60)}"
        }
        // The guard keeps the average at one minute or more: 125 minutes over 2 launches give 62,
        // shown as "1 час 2 минуты".
        if (value.launches > 1L && foregroundMinutes >= value.launches) {
            facts += "Среднее время одного запуска: ${formatDuration(foregroundMinutes / value.launches)}"
        }
    }
    return facts
}

/**
 * The result is null when no fact qualifies, and a seeded Random makes the pick repeatable.
 */
internal fun chooseSplashStatistic(
    value: LocalStatistics,
    random: Random = Random.Default,
): String? = splashStatisticsFacts(value).randomOrNull(random)

private fun formatDuration(minutes: Long): String {
    // Under an hour, only minutes are shown; otherwise hours are followed by leftover minutes,
    // which are omitted when zero, so 120 gives "2 часа".
    if (minutes < 60) return statisticNumber(minutes, "минута|минуты|минут")
    val hours = minutes / 60
    val rest = minutes % 60
    val hourText = statisticNumber(hours, "час|часа|часов")
    return if (rest > 0) "$hourText ${statisticNumber(rest, "минута|минуты|минут")}" else hourText
}

// forms holds the Russian plural forms for one, few and many, separated by '|'.
internal fun statisticNumber(number: Long, forms: String): String {
    val words = forms.split('|')
    // The check for 11..14 comes first, so 11 takes form 2 while 21 takes form 0, 22 form 1 and 25
    // form 2; forms must split into at least three parts.
    val form = when {
        number % 100 in 11..14 -> 2
        number % 10 == 1L -> 0
        number % 10 in 2..4 -> 1
        else -> 2
    }
    return "$number ${words[form]}"
}
