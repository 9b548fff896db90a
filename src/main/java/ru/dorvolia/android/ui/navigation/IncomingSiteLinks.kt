/*
 * Decides whether an incoming link to the production site opens a native screen or goes to a
 * browser. webUrl accepts only http(s) URLs on the two production hosts with no user info or
 * explicit port. contentUrl rebuilds that URL without its query. explicitContentUrl unwraps a
 * custom-scheme link carrying an encoded site URL. destination parses the URL with SiteLinks and
 * keeps the result only if the path has the expected shape for that destination kind.
 * IncomingSiteLinkEffect runs once per new url and routes it to the native or browser callback.
 */
package ru.dorvolia.android.ui.navigation

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

object IncomingSiteLinks {
    /**
     * Second path segments that name listing or site pages, so such article, blog or bible URLs
     * are not opened as articles.
     */
    private val BIBLE_PAGE_SLUGS = setOf(
        "about",
        "programs",
        "teachers",
        "reviews",
        "donate",
        "apply",
        "",
        "feed",
        "category",
        "tag",
        "writer",
        "author"
    )
    /**
     * First path segments that are never a work slug; checked only in the generic two- or
     * three-segment work-link case.
     */
    private val NON_WORK_ROOTS = setOf(
        "api",
        "auth",
        "profile",
        "control",
        "fond",
        "blog",
        "article",
        "bible",
        "bible-old",
        "bible-reader",
        "bible-reader-about",
        "calendar",
        "shop",
        "search",
        "uploads",
        "download",
        "downloads",
        "works",
        "css",
        "",
        "images",
        ".well-known",
        "about",
        "page",
        "tema",
        "rubric-page",
        "catalog",
        "authors",
        "media",
        "special-projects",
        "velikijpost",
        "vlog",
        "hibiny",
        "kachu",
        "audio",
        "video",
        "book",
        "books",
        "mailings",
        "music",
        "popular",
        "popular-authors",
        "recommended",
        "new",
        "lectures",
        "audiobooks",
        "login",
        "logout",
        "register",
        "contacts",
        "crew",
        "sovet",
        "friends",
        "feedback",
        "",
        "notifications",
        "newsletter",
        "pay-to-subscribe",
        "reset-password",
        "forgot-password",
        "recomend",
        "favorites",
        "watch-later",
        "book-image",
        "work"
    )

    fun explicitContentUrl(raw: String?): String? {
        val rawUri = raw?.takeIf { it.isNotBlank() && it.length <= 12 * 1024 } ?: return null
        val shell = runCatching { URI(rawUri) }.getOrNull() ?: return null
        if (
            shell.scheme != "dorvolia" ||
            shell.host != "open" ||
            shell.rawPath != "/" ||
            shell.rawUserInfo != null ||
            shell.port != -1 ||
            shell.rawFragment != null
        ) {
            return null
        }
        // The query must be a single url parameter. An ampersand inside the target must arrive
        // encoded as %26, since decoding happens afterwards.
        val encoded = shell.rawQuery?.takeIf { it.startsWith("url=") && '&' !in it } ?: return null
        return runCatching {
            val decoded = URLDecoder.decode(
                encoded.removePrefix("url="),
                StandardCharsets.UTF_8.name()
            )
            // Malformed percent escapes make decode throw, which yields null. A target that parses
            // but has no native destination is also rejected.
            contentUrl(decoded)?.takeIf { destination(it) != null }
        }.getOrNull()
    }

    fun webUrl(raw: String?): String? =
        runCatching {
            val value = raw?.takeIf { it.isNotBlank() && it.length <= 2048 } ?: return null
            // Normalizing resolves dot segments before any check, so /a/../books/x is judged as
            // /books/x.
            val uri = URI(value).normalize()
            val isWeb = uri.scheme == "https" || uri.scheme == "http"
            val isProductionHost = uri.host?.lowercase(Locale.ROOT) in setOf(
                "dorvolia.ru",
                "www.dorvolia.ru"
            )
            // Any explicit port, even :443, is rejected.
            if (!isWeb || !isProductionHost || uri.rawUserInfo != null || uri.port != -1) {
                return null
            }
            uri.toString()
        }.getOrNull()

    fun destination(raw: String?): SiteDestination? {
        val url = webUrl(raw) ?: return null
        val uri = URI(url)
        // Outer slashes are trimmed, so /audio/x/ gives [audio, x] and the root path gives a
        // single empty segment.
        val segments = uri.path.trim('/').split('/')
        val destination = SiteLinks.parse(url)
        // Work links pass as /books/slug, or as /author/slug and /author/slug/chitat where author
        // is not in NON_WORK_ROOTS. /blog/slug/chitat and /x/y/other are rejected.
        return when (destination) {
            is SiteDestination.Work,
            is SiteDestination.Campaign,
            is SiteDestination.Reader -> destination
            is SiteDestination.WorkHref -> destination.takeIf {
                (segments.size == 2 && segments[0] in setOf("audio", "video", "book", "books")) ||
                    (
                        segments.size in 2..3 &&
                            segments[0] !in NON_WORK_ROOTS &&
                            (segments.size == 2 || segments[2] in setOf("slushat", "smotret", "chitat"))
                    )
            }
            is SiteDestination.Article -> when {
                // /blog/some-post passes, but /blog/feed or /article/tag do not.
                segments.size == 2 &&
                    segments[0] in setOf("article", "blog") &&
                    segments[1] !in BIBLE_PAGE_SLUGS -> destination
                segments.size == 2 &&
                    segments[0] == "bible" &&
                    segments[1] !in BIBLE_PAGE_SLUGS -> destination
                // Accepts /fond/blago/blog/post/id, with at most one further segment after the id.
                segments.size in 5..6 &&
                    segments.take(4) == listOf("fond", "blago", "blog", "post") -> destination
                else -> null
            }
            else -> null
        }
    }

    fun contentUrl(raw: String?): String? =
        webUrl(raw)?.let { value ->
            val uri = URI(value)
            "${uri.scheme}://${uri.host}${uri.rawPath.orEmpty()}${uri.rawFragment?.let { "#$it" }.orEmpty()}"
        }
}

@Composable
internal fun IncomingSiteLinkEffect(
    url: String?,
    enabled: Boolean,
    onHandled: () -> Unit,
    onNative: (SiteDestination, String) -> Unit,
    onBrowser: (String) -> Unit,
    explicit: Boolean = false,
) {
    // The effect restarts only for a new url, so it reads the latest flags and callbacks.
    val currentEnabled by rememberUpdatedState(enabled)
    val currentExplicit by rememberUpdatedState(explicit)
    val handled by rememberUpdatedState(onHandled)
    val native by rememberUpdatedState(onNative)
    val browser by rememberUpdatedState(onBrowser)
    LaunchedEffect(url) {
        // A null or non-site URL is ignored and onHandled is not called.
        val normalized = IncomingSiteLinks.webUrl(url) ?: return@LaunchedEffect
        // The link is marked handled before routing, so the browser path consumes it too.
        handled()
        // With both flags false, every valid site URL goes to the browser.
        val destination = if (currentEnabled || currentExplicit) IncomingSiteLinks.destination(normalized) else null
        if (destination != null) native(destination, normalized) else browser(normalized)
    }
}
