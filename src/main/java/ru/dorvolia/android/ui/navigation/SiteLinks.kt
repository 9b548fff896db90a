/*
 * Routes links to the site either to in-app screens or to an outside browser or app. parse turns a
 * link into a SiteDestination by testing its host and path segments against an ordered list of
 * rules, after canonical has limited it to the site's hosts and rewritten http as https.
 * openInternal first checks the link with externalUri, then hands a parsed destination to
 * nativeNavigator when in-app opening is enabled, and otherwise, or when that throws, launches the
 * link externally. Each successful open records a LINK_OPEN telemetry event. While nativeNavigator
 * is null, every link opens externally.
 */
package ru.dorvolia.android.ui.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URI
import java.util.Locale
import ru.dorvolia.analytics.AnalyticsAction
import ru.dorvolia.analytics.AnalyticsEvent
import ru.dorvolia.analytics.AnalyticsProperties
import ru.dorvolia.android.DorvoliaApplication
import ru.dorvolia.android.analytics.AppTelemetry

object SiteLinks {
    private val AUTHOR_SLUG = Regex("")
    /**
     * Any path whose first segment is listed here and that no earlier rule in parse claimed
     * becomes a MediaRoute. Because book and books are listed, a book link with no chapter ends up
     * here or as a WorkHref.
     */
    private val MEDIA_ROOTS = setOf("catalog", "rubric-page", "tema", "authors", "popular", "popular-authors", "recommended", "audio", "music", "video", "book", "books", "new", "lectures", "audiobooks")
    /**
     * A first segment listed here makes parse return null, so account, API and download pages
     * always leave the app.
     */
    private val EXTERNAL_ROOTS = setOf("auth", "login", "logout", "register", "control", "api", "download", "downloads", "uploads", "pay-to-subscribe", "reset-password", "forgot-password", "mailings", "notifications", "newsletter")
    /**
     * First segments that may never be read as an author slug in parse.
     */
    private val NON_AUTHOR_ROOTS = setOf("about", "article", "audio", "authors", "audiobooks", "bible", "bible-old", "bible-reader", "blog", "book", "books", "calendar", "catalog", "contacts", "", "feedback", "fond", "hibiny", "kachu", "mailings", "media", "music", "new", "popular", "popular-authors", "profile", "recommended", "search", "shop", "video", "notifications", "newsletter", "page")

    /**
     * Trims the query and percent-encodes it with Uri.encode, so " a b " becomes q=a%20b.
     */
    fun search(query: String): String = "https://portal.example/search?q=" + Uri.encode(query.trim())

    /**
     * Returns true once the link has been handed to the app or to an outside handler, and false if
     * the link is rejected or launching fails.
     */
    fun open(context: Context, raw: String?): Boolean = openInternal(context, raw, internal = true)

    /** Opens a link without trying in-app navigation. */
    fun openExternal(context: Context, raw: String?): Boolean = openInternal(context, raw, internal = false)

    /**
     * The order matters: a link that fails externalUri is refused before any in-app routing is
     * tried, even if parse would accept it.
     */
    private fun openInternal(context: Context, raw: String?, internal: Boolean): Boolean {
        val external = externalUri(raw) ?: return false
        val destination = if (internal) parse(raw) else null
        // Defaults to opening in the app when the application object is not DorvoliaApplication or
        // its settings state is not available.
        val openInApp = (context.applicationContext as? DorvoliaApplication)?.settings?.state?.value?.openSiteInApp ?: true
        if (openInApp && destination != null) {
            nativeNavigator?.let { navigator ->
                try {
                    // If the navigator throws, the exception is swallowed and control falls
                    // through to the external path below, so a broken screen still leaves the user
                    // with a working link.
                    navigator(destination)
                    AppTelemetry.track(AnalyticsEvent.LINK_OPEN, AnalyticsProperties(action = AnalyticsAction.NATIVE))
                    return true
                } catch (e: Exception) {
                    // Fall back to opening the link outside the app.
                }
            }
        }
        return try {
            // Web links go through ExternalBrowser; with native routing on, only the site's own hosts do. Anything else is handed to the system.
            val browserTarget = external.scheme in setOf("http", "https") && (!internal || external.host?.lowercase(Locale.ROOT) in setOf("portal.example", "www.portal.example", "fund.portal.example"))
            if (browserTarget) {
                // When ExternalBrowser reports failure, this returns false without recording
                // telemetry.
                if (!ExternalBrowser.open(context, external.toString())) return false
            }
            else context.startActivity(Intent(Intent.ACTION_VIEW, external).addCategory(Intent.CATEGORY_BROWSABLE).apply { if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            AppTelemetry.track(AnalyticsEvent.LINK_OPEN, AnalyticsProperties(action = AnalyticsAction.BROWSER))
            true
        } catch (e: Exception) {
            // Covers failures such as no app being able to handle the intent; the caller sees
            // false.
            false
        }
    }

    /**
     * Rules are checked top to bottom and the first match wins, so inserting a rule above another
     * can change where existing links go. A null result means the link has no in-app screen.
     */
    fun parse(raw: String?): SiteDestination? {
        val uri = canonical(raw) ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null; val segments = uri.path.trim(*charArrayOf()).split(*charArrayOf()).filter { it.isNotBlank() }
        // Blog posts on the fund subdomain are the only links accepted from that host. For
        // example, fund.portal.example/blago/blog/post/17 becomes an Article, and every other
        // fund-host link falls to null on the next line.
        if (host == "fund.portal.example" && segments.size in 4..5 && segments.take(3) == listOf("blago", "blog", "post") && segments[3].toLongOrNull()?.takeIf { it > 0 } != null) return SiteDestination.Article(uri.toString())
        if (host !in setOf("portal.example", "www.portal.example")) return null
        // Payment pages and paths whose last segment contains a dot, such as file downloads, are
        // kept out of the app.
        if (segments.firstOrNull() in EXTERNAL_ROOTS || "payment" in segments || segments.lastOrNull()?.contains('.') == true) return null
        val fragment = uri.fragment?.removePrefix("/")?.takeIf { Regex("").matches(it) }
        // The chapter taken from the query must be chapter_ followed by 1 to 7 digits with no
        // leading zero. For example, chapter=chapter_12 is kept, while chapter=chapter_0 is
        // dropped.
        val chapter = fragment ?: uri.query?.split(*charArrayOf())?.firstOrNull { it.startsWith("chapter=") }?.removePrefix("chapter=")?.takeIf { Regex("""chapter_[1-9]\d{0,6}""").matches(it) }
        val workId = when {
            // The id is the digits before the first hyphen, so book/123-title gives 123.
            segments.size == 2 && segments[0] in setOf("book", "books") -> segments[1].substringBefore('-').toLongOrNull()
            segments.size == 3 && segments[1] == "book" && segments[0] !in NON_AUTHOR_ROOTS && AUTHOR_SLUG.matches(segments[0]) -> segments[2].substringBefore('-').toLongOrNull()
            segments.size == 3 && segments.take(2) == listOf("lib", "book") -> parseId(segments, 2)
            // A Reader is returned here only with a chapter or under lib. A plain book/123-title
            // without a chapter continues down and becomes a WorkHref at the audio/video/book
            // rule.
            segments.size == 4 && segments.take(3) == listOf("lib", "book", "read") -> parseId(segments, 3)
            else -> null
        }?.takeIf { it > 0 }; if (workId != null && (chapter != null || segments.firstOrNull() == "lib")) return SiteDestination.Reader(workId, chapter)
        // Fund directory pages match only on the exact segment list, so any extra segment skips
        // these rules.
        if (segments.take(2) == listOf("page", "mailing")) return null; if (segments == listOf("fond", "donations")) return SiteDestination.FundDirectory("donations"); if (segments == listOf("fond", "programmes")) return SiteDestination.FundDirectory("programmes"); if (segments == listOf("fond", "archive")) return SiteDestination.FundDirectory("archive"); if (segments == listOf("fond", "blago", "remember")) return SiteDestination.FundDirectory("remember"); if (segments == listOf("fond", "need-help")) return SiteDestination.FundApplication
        // The filter type "category" is set only when a slug is present; otherwise both filter
        // arguments are null.
        if (segments.size in 5..7 && segments.take(5) == listOf("fond", "blago", "blog", "post", "reports")) { val slug = segments.getOrNull(6)?.takeIf { Regex("").matches(it) }; return SiteDestination.Publications("fond_reports", slug?.let { "category" }, slug) }
        // Segments fond/blago/blog/post/news/x/report give Publications("fond_news", "category",
        // "report"). An unknown seventh segment gives no filter.
        if (segments.size in 5..7 && segments.take(5) == listOf("fond", "blago", "blog", "post", "news")) { val slug = segments.getOrNull(6)?.takeIf { it in setOf("news", "report", "users_feedback") }; return SiteDestination.Publications("fond_news", slug?.let { "category" }, slug) }
        // This rule comes before the recipients rule, and the two cannot collide because of their
        // segment counts (3 against 4).
        if (segments.size == 3 && segments.take(2) == listOf("fond", "programmes")) parseId(segments, 2)?.let { return SiteDestination.Campaign(it) }
        if (segments.size == 4 && segments.take(2) == listOf("fond", "programmes") && segments[3] == "recipients") parseId(segments, 2)?.let { return SiteDestination.FundDirectory("programmes", it) }
        if (segments.size == 2 && segments[0] == "work") parseId(segments, 1)?.let { return SiteDestination.Work(it) }
        // Chapter may be null here, unlike the earlier Reader rule.
        if (segments.size == 3 && segments[0] in setOf("books", "book") && segments[2] in setOf("read", "read-full", "full") && segments[1].substringBefore('-').toLongOrNull()?.takeIf { it > 0 } != null) return SiteDestination.Reader(segments[1].substringBefore('-').toLong(), chapter)
        if (segments.size == 2 && segments[0] in setOf("audio", "video", "book", "books") && segments[1].substringBefore('-').toLongOrNull()?.takeIf { it > 0 } != null) return SiteDestination.WorkHref(uri.toString())
        if (segments.firstOrNull() in MEDIA_ROOTS) return SiteDestination.MediaRoute(uri.toString())
        if (segments.size == 3 && segments[0] == "media" && segments[1] == "work") parseId(segments, 2)?.let { return SiteDestination.Work(it) }
        if (segments.size == 4 && segments.take(2) == listOf("media", "books") && segments[3] == "reader") parseId(segments, 2)?.let { return SiteDestination.Reader(it) }
        if (segments.size == 1 && segments[0] in setOf("blog", "article", "bible")) return SiteDestination.Publications(if (segments[0] == "bible") "bible" else "blog")
        // Segment "tag" maps to "post_tag", and both "writer" and "author" map to "writer". For
        // example, blog/tag/x gives Publications("blog", "post_tag", "x").
        if (segments.size == 3 && segments[0] in setOf("blog", "article", "bible") && segments[1] in setOf("category", "tag", "writer", "author")) return SiteDestination.Publications(if (segments[0] == "bible") "bible" else "blog", when (segments[1]) { "category" -> "category"; "tag" -> "post_tag"; else -> "writer" }, segments[2])
        if (segments.size == 2 && segments[0] in setOf("article", "blog", "bible")) return SiteDestination.Article(uri.toString())
        // Fund posts need a positive numeric id at index 4. Reports and news were already handled
        // above.
        if (segments.firstOrNull() == "bible-reader") return SiteDestination.Bible(uri.toString()); if (segments.size in 5..6 && segments.take(4) == listOf("fond", "blago", "blog", "post") && parseId(segments, 4) != null) return SiteDestination.Article(uri.toString())
        if (segments.size == 3 && segments.take(2) == listOf("fond", "blago")) parseId(segments, 2)?.let { return SiteDestination.Campaign(it) }; if (segments.size == 3 && segments.take(2) == listOf("fond", "recipients")) parseId(segments, 2)?.let { return SiteDestination.Campaign(it) }; if (segments.size == 1 && segments[0] == "fond") return SiteDestination.Fund; if (segments.size == 1 && segments[0] == "media") return SiteDestination.Media
        if (segments.firstOrNull() in setOf("crew", "sovet", "friends", "contacts", "feedback")) return SiteDestination.SitePage(uri.toString())
        // A single segment at most 255 characters long that is not a reserved root and matches
        // AUTHOR_SLUG is treated as an author page.
        if (segments.size == 1 && segments[0].length <= 255 && segments[0] !in NON_AUTHOR_ROOTS && AUTHOR_SLUG.matches(segments[0])) return SiteDestination.AuthorSlug(segments[0], uri.toString())
        if (segments.size in 2..3 && segments[0] !in NON_AUTHOR_ROOTS && AUTHOR_SLUG.matches(segments[0]) && AUTHOR_SLUG.matches(segments[1])) return SiteDestination.WorkHref(uri.toString())
        // The site root (empty segments) and pages under about, page, profile or fond become
        // generic SitePage destinations; anything else has no in-app screen.
        return if (segments.isEmpty() || segments.firstOrNull() in setOf("about", "page", "profile") || segments.firstOrNull() == "fond") SiteDestination.SitePage(uri.toString()) else null }
    /**
     * Accepts only a positive Long at the given index. A missing index and values such as "0",
     * "-3" or "12a" all give null.
     */
    private fun parseId(segments: List<String>, index: Int): Long? = segments.getOrNull(index)?.toLongOrNull()?.takeIf { it > 0 }
    /**
     * Any URISyntaxException or failed require becomes null through runCatching, which makes
     * openInternal return false.
     */
    private fun externalUri(raw: String?): Uri? = runCatching {
        require(!raw.isNullOrBlank() && raw.length <= 2048 && !raw.startsWith("//"))
        val value = if (raw.startsWith("/")) "https://portal.example$raw" else raw.trim()
        val uri = URI(value)
        // User info is refused, and http or https links must name a host.
        require(uri.scheme in setOf("https", "http", "mailto", "") && uri.rawUserInfo == null && (uri.scheme !in setOf("https", "http") || !uri.host.isNullOrBlank()))
        Uri.parse(value)
    }.getOrNull()
    /**
     * A stricter check than externalUri, used only for in-app routing: it accepts only the site's
     * hosts, with no explicit port and no user info.
     */
    private fun canonical(raw: String?): URI? = runCatching {
        require(!raw.isNullOrBlank() && raw.length <= 2048 && !raw.startsWith("//"))
        val value = if (raw.startsWith("/")) "https://portal.example$raw" else raw.trim()
        // normalize removes dot segments, so /a/../fond is matched as /fond.
        val uri = URI(value).normalize(); val host = uri.host?.lowercase(Locale.ROOT)
        require(uri.scheme in setOf("https", "http") && uri.rawUserInfo == null && uri.port == -1 && host in setOf("portal.example", "www.portal.example", "fund.portal.example"))
        // Rebuilds an http link as https with the lowercased host, so parse only ever sees https
        // links.
        if (uri.scheme == "http") URI("https", null, host, -1, uri.path, uri.query, uri.fragment) else uri
    }.getOrNull()

    /** Handler for in-app destinations; null when none is installed. */
    var nativeNavigator: ((SiteDestination) -> Unit)? = null
}
