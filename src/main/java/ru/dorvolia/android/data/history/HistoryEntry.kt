/*
 * Describes one visited item of a given kind, with factory functions that turn pages, reader
 * documents, playback tracks and links into entries, each with its own id rule. historyId gives
 * the id under which an entry is stored, and isHistoryContent decides whether an entry belongs in
 * history at all. isHistoryPublication limits articles to recognised site URLs.
 */
package ru.dorvolia.android.data.history

import ru.dorvolia.android.data.content.ContentPage
import ru.dorvolia.android.data.reading.ReaderDocument
import ru.dorvolia.android.data.work.WorkPage
import ru.dorvolia.android.player.PlaybackTrack
import java.net.URI

/**
 * visitedAt defaults to the time the entry is constructed, not the time it is stored.
 */
data class HistoryEntry(
  val kind: HistoryKind,
  val id: String,
  val title: String,
  val subtitle: String? = null,
  val imageUrl: String? = null,
  val workId: Long? = null,
  val fileId: Long? = null,
  val url: String? = null,
  val visitedAt: Long = System.currentTimeMillis(),
  val foreignAgentNotice: String? = null,
) {
  companion object {
    fun section(route: String, title: String) = HistoryEntry(HistoryKind.SECTION, route, title)

    fun work(page: WorkPage) = HistoryEntry(
      kind = HistoryKind.WORK,
      id = page.id.toString(),
      title = page.title,
      subtitle = page.author,
      imageUrl = page.cover,
      workId = page.id,
    )

    /**
     * id and url both fall back to sourceUrl when webUrl is null, so the two fields always hold
     * the same value.
     */
    fun article(page: ContentPage, sourceUrl: String) = HistoryEntry(
      kind = HistoryKind.ARTICLE,
      id = page.webUrl ?: sourceUrl,
      title = page.title,
      subtitle = page.author,
      imageUrl = page.imageUrl,
      url = page.webUrl ?: sourceUrl,
    )

    /**
     * The book id serves as both id and fileId.
     */
    fun book(document: ReaderDocument, imageUrl: String? = null) = HistoryEntry(
      kind = HistoryKind.BOOK,
      id = document.bookId.toString(),
      title = document.title,
      subtitle = document.author,
      imageUrl = imageUrl,
      workId = document.workId,
      fileId = document.bookId,
    )

    /**
     * Only the exact kind "video" maps to VIDEO; any other value becomes AUDIO. The id joins both
     * ids, for example "12:34". A non-numeric workId becomes null in the workId field but stays in
     * the id text.
     */
    fun track(track: PlaybackTrack) = HistoryEntry(
      kind = if (track.kind == "video") HistoryKind.VIDEO else HistoryKind.AUDIO,
      id = "${track.workId}:${track.fileId}",
      title = track.title,
      subtitle = track.workTitle,
      imageUrl = track.cover,
      workId = track.workId.toLongOrNull(),
      fileId = track.fileId,
    )

    fun link(url: String, title: String, subtitle: String? = null) = HistoryEntry(
      kind = HistoryKind.LINK,
      id = url,
      title = title,
      subtitle = subtitle,
      url = url,
    )

    /**
     * Every Bible entry shares the id "bible" whatever its url, so Bible visits count as one item.
     */
    fun bible(url: String, title: String) = HistoryEntry(
      kind = HistoryKind.BIBLE,
      id = "bible",
      title = title,
      subtitle = "Библия",
      url = url,
    )
  }
}

/**
 * Bible entries always use the shared constant; other ids are cut to 2048 characters, so a
 * 3000-character URL keeps only its first 2048.
 */
internal val HistoryEntry.historyId: String
    get() = if (kind == HistoryKind.BIBLE) BIBLE_HISTORY_ID else id.take(MAX_URL_LENGTH)

/**
 * Excluded kinds are rejected, as are entries with a blank id or title. An article also has to
 * pass the publication check on its url, or on its id when url is null.
 */
internal fun HistoryEntry.isHistoryContent(): Boolean =
    kind !in excludedHistoryKinds && id.isNotBlank() && title.isNotBlank() &&
        (kind != HistoryKind.ARTICLE || isHistoryPublication(url ?: id))

internal const val BIBLE_HISTORY_ID = "bible"

internal val excludedHistoryKinds = setOf(
    HistoryKind.SECTION,
    HistoryKind.LINK,
    HistoryKind.CAMPAIGN,
    HistoryKind.DONATION,
)

// Accepts only plain http(s) links to dorvolia.ru article/blog/bible pages or numeric fond blog posts.
internal fun isHistoryPublication(raw: String): Boolean = runCatching {
    // A failed require throws inside runCatching, which turns the result into false.
    require(raw.isNotBlank() && raw.length <= MAX_URL_LENGTH)
    // Resolving against the site root turns a relative "/article/x" into an absolute https URL,
    // and normalize removes "." and ".." segments.
    val uri = URI("https://dorvolia.ru/").resolve(raw.trim()).normalize()
    val host = uri.host?.lowercase()
    // A port of -1 means no port was given, so any URL with an explicit port or with user info is
    // rejected.
    require(uri.scheme?.lowercase() in setOf("https", "http") && uri.userInfo == null && uri.port == -1 && host in setOf("dorvolia.ru", "www.dorvolia.ru", "fond.dorvolia.ru"))
    val path = uri.path.trim('/').split('/').filter(String::isNotBlank)
    val segments = if (host == "fond.dorvolia.ru" && path.firstOrNull() != "fond") listOf("fond") + path else path
    // "/blog/abc" on the main host gives [blog, abc], two segments, so it is accepted.
    // fond/blago/blog/post/15 has five segments and a positive number, so it is accepted; a post
    // number of "0" or "x" is rejected. The two-segment rule never applies on the fond host.
    host != "fond.dorvolia.ru" && segments.size == 2 && segments[0] in setOf("article", "blog", "bible") ||
        segments.size in 5..6 && segments.take(4) == listOf("fond", "blago", "blog", "post") && segments[4].toLongOrNull()?.let { it > 0 } == true
}.getOrDefault(false)

/**
 * One limit serves both historyId truncation and the publication length check.
 */
private const val MAX_URL_LENGTH = 2048
