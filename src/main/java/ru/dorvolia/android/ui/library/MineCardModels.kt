/*
 * Builds the `HomeItem` cards for the "mine" screens from two sources: saved library items
 * (grouped by `LibraryShelf`) and viewing history (by `HistoryKind`). Both `mineCard` functions
 * accept an optional `WorkPage` and fall back to its cover, description, media flags and notice
 * where the stored record lacks them. `withArtwork` can then fill a still-missing cover from a map
 * keyed by work id. Card ids get a "library:" or "history:" prefix with the shelf or kind name,
 * except article shelves, which keep the raw id.
 */
package ru.dorvolia.android.ui.library

import org.json.JSONObject
import ru.dorvolia.android.data.history.HistoryEntry
import ru.dorvolia.android.data.history.HistoryKind
import ru.dorvolia.android.data.home.HomeItem
import ru.dorvolia.android.data.library.LibraryItem
import ru.dorvolia.android.data.library.LibraryShelf
import ru.dorvolia.android.data.work.WorkPage

/** Подставляет обложку из [images], если у карточки своей нет. */
internal fun HomeItem.withArtwork(images: Map<Long, String>): HomeItem {
    // A card with a non-blank image stays as it is; otherwise `workId` is looked up in `images`,
    // so a null `workId` or a missing key leaves the image null.
    return if (imageUrl.isNullOrBlank()) copy(imageUrl = images[workId]) else this
}

/** Нативная карточка из полки «Избранное» или «Посмотреть позже». */
internal fun LibraryItem.mineCard(page: WorkPage? = null): HomeItem {
    // Each of these flags matches different shelves, so at most one is true; a shelf matching none
    // falls through to the work/"media" defaults below.
    val fileShelf = shelf == LibraryShelf.FAVORITE_FILES || shelf == LibraryShelf.LATER_FILES
    val authorShelf = shelf == LibraryShelf.FAVORITE_AUTHORS
    val campaignShelf = shelf == LibraryShelf.FAVORITE_CAMPAIGNS || shelf == LibraryShelf.LATER_CAMPAIGNS
    val externalShelf = shelf == LibraryShelf.FAVORITE_ARTICLES || shelf == LibraryShelf.LATER_ARTICLES
    // Absent or unparsable `syncJson` gives a null `meta`, and `available` then answers false for
    // every key.
    val meta = runCatching { syncJson?.let(::JSONObject) }.getOrNull()
    // The file id is the text after the first underscore, and it must be positive: "12_345" gives
    // 345, while "12_0" and "12_x" give null. An id without an underscore is parsed whole.
    val fileId = if (fileShelf) id.substringAfter('_').toLongOrNull()?.takeIf { it > 0 } else null
    // A media kind is kept only when a valid file id was parsed and the kind is one of the three
    // file types.
    val mediaKind = kind?.takeIf { fileId != null && it in setOf("audio", "video", "book") }
    // On file shelves the media flags come only from the file's own kind; on other shelves either
    // the loaded page or a true flag in the sync JSON enables them.
    val audio = if (fileShelf) mediaKind == "audio" else page?.audio != null || meta.available("hasAudio")
    val video = if (fileShelf) mediaKind == "video" else page?.video != null || meta.available("hasVideo")
    val book = if (fileShelf) mediaKind == "book" else !page?.books.isNullOrEmpty() || meta.available("hasBook")
    // `webUrl` keeps `sourceUrl` only if it is a relative path or http(s). Otherwise it is built
    // from the work, for example workId 7 with audio file 345 gives "/work/7#audio-345". Author,
    // campaign and article cards drop `workId` and get a null `type`.
    return HomeItem(
        id = if (externalShelf) id else "library:${shelf.name}:$id",
        section = when {
            // Saved articles are split by their kind: "bible" goes to the bible section, and
            // anything else is treated as a blog post.
            externalShelf && kind == "bible" -> "bible"
            externalShelf -> "blog"
            authorShelf -> "author"
            campaignShelf -> "fond"
            else -> "media"
        },
        title = title,
        subtitle = if (fileShelf && subtitle != null) "Из произведения «$subtitle»" else subtitle,
        description = if (fileShelf) subtitle else page?.description,
        imageUrl = imageUrl?.takeIf(String::isNotBlank) ?: page?.cover,
        webUrl = sourceUrl?.takeIf { it.startsWith('/') || it.startsWith("https://") || it.startsWith("http://") }
            ?: workId?.let { "/work/$it" + if (mediaKind in setOf("audio", "video")) "#$mediaKind-$fileId" else "" },
        badge = when {
            // Shelf checks come before the media kind, so a file whose kind is not audio, video or
            // book falls through to the generic file badge.
            externalShelf && kind == "bible" -> "Библия"
            externalShelf -> "Статья"
            authorShelf -> "Автор"
            campaignShelf -> "Сбор фонда"
            mediaKind == "audio" -> "Аудиофайл в плейлисте"
            mediaKind == "video" -> "Видеофайл в плейлисте"
            mediaKind == "book" -> "Книжный файл"
            fileShelf -> "Файл произведения"
            else -> "Произведение"
        },
        date = null,
        type = mediaKind ?: "work".takeIf { !fileShelf && !authorShelf && !campaignShelf && !externalShelf },
        hasAudio = audio,
        hasVideo = video,
        hasBook = book,
        workId = workId.takeIf { !authorShelf && !campaignShelf && !externalShelf },
        fileId = fileId,
        fileKind = mediaKind,
        workTitle = subtitle.takeIf { fileShelf },
        foreignAgentNotice = meta?.optString("foreignAgentNotice")
            ?.takeIf { it.isNotBlank() && it != "null" } ?: page?.foreignAgentNotice,
    )
}

/**
 * A null object, or a key that is missing or not true, gives false.
 */
private fun JSONObject?.available(key: String): Boolean =
    this?.optBoolean(key) == true

/**
 * History counterpart of the library card; it has no sync JSON, so only the page supplies the
 * fallbacks.
 */
internal fun HistoryEntry.mineCard(page: WorkPage? = null): HomeItem {
    // Only audio and video entries count as files, and `fileId` and `workTitle` are kept only for
    // them.
    val fileKind = when (kind) {
        HistoryKind.AUDIO -> "audio"
        HistoryKind.VIDEO -> "video"
        else -> null
    }
    val category = when {
        kind == HistoryKind.CAMPAIGN || kind == HistoryKind.DONATION -> "fond"
        // Articles whose url contains "/bible/" are placed in the bible section.
        kind == HistoryKind.ARTICLE -> if (url?.contains("/bible/") == true) "bible" else "blog"
        kind == HistoryKind.BIBLE -> "bible"
        kind == HistoryKind.LINK || kind == HistoryKind.SECTION -> "link"
        else -> "media"
    }
    val sourceLabel = when (kind) {
        HistoryKind.AUDIO -> "Аудиофайл · слушали"
        HistoryKind.VIDEO -> "Видеофайл · смотрели"
        HistoryKind.CAMPAIGN, HistoryKind.DONATION -> "Сбор фонда"
        HistoryKind.ARTICLE -> "Статья · читали"
        HistoryKind.BIBLE -> "Библия · читали"
        HistoryKind.BOOK -> "Книга · читали"
        HistoryKind.WORK -> "Произведение"
        else -> "Посещённая страница"
    }
    // A stored url wins over a built "/work/<id>" link. The anchor is added only when both the
    // file kind and the file id are known. Book, article and bible entries always report a book,
    // whatever the page says.
    return HomeItem(
        id = "history:${kind.name}:$id",
        section = category,
        title = title,
        subtitle = subtitle,
        description = page?.description,
        imageUrl = imageUrl?.takeIf(String::isNotBlank) ?: page?.cover,
        webUrl = url ?: workId?.let { "/work/$it" + if (fileKind != null && fileId != null) "#$fileKind-$fileId" else "" },
        badge = sourceLabel,
        date = null,
        type = fileKind ?: "book".takeIf { kind == HistoryKind.BOOK } ?: "work".takeIf { kind == HistoryKind.WORK },
        hasAudio = fileKind == "audio" || kind == HistoryKind.WORK && page?.audio != null,
        hasVideo = fileKind == "video" || kind == HistoryKind.WORK && page?.video != null,
        hasBook = kind == HistoryKind.BOOK || kind == HistoryKind.ARTICLE || kind == HistoryKind.BIBLE ||
            kind == HistoryKind.WORK && !page?.books.isNullOrEmpty(),
        workId = workId,
        fileId = fileId.takeIf { fileKind != null },
        fileKind = fileKind,
        workTitle = subtitle.takeIf { fileKind != null },
        foreignAgentNotice = foreignAgentNotice ?: page?.foreignAgentNotice,
    )
}
