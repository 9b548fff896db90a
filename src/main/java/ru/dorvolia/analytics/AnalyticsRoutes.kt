/*
 * Maps in-app route strings to analytics screens with an optional numeric content id, and maps API
 * request paths to areas. Both functions test prefixes in a fixed order and return the first
 * match, falling back to OTHER when nothing matches.
 */
package ru.dorvolia.analytics

/**
 * Сопоставляет строку маршрута с экраном аналитики и, где он есть,
 * числовым идентификатором из маршрута.
 */
fun analyticsRoute(route: String): AnalyticsProperties {
    // Exact matches such as "fund" are tested before prefixes such as "fund:". "media:author:" is
    // tested before "media:route:", so author routes never fall into CATALOG.
    val screen = when {
        route == "home" -> AnalyticsScreen.HOME
        route == "fund" -> AnalyticsScreen.FUND
        route.startsWith("fund:") -> AnalyticsScreen.CAMPAIGN
        route == "media" -> AnalyticsScreen.MEDIA
        route.startsWith("media:author:") -> AnalyticsScreen.AUTHOR
        route.startsWith("media:route:") ||
            route.startsWith("publications:") -> AnalyticsScreen.CATALOG
        route == "bible" -> AnalyticsScreen.BIBLE
        route == "mine" -> AnalyticsScreen.MINE
        route == "downloads" -> AnalyticsScreen.DOWNLOADS
        route == "profile" -> AnalyticsScreen.PROFILE
        route == "search" -> AnalyticsScreen.SEARCH
        route.startsWith("work:") -> AnalyticsScreen.WORK
        route.startsWith("article:") -> AnalyticsScreen.ARTICLE
        route.startsWith("reader:") ||
            route.startsWith("pdf-reader:") -> AnalyticsScreen.BOOK_READER
        route.startsWith("site:") -> AnalyticsScreen.STATIC_PAGE
        else -> AnalyticsScreen.OTHER
    }
    return AnalyticsProperties(
        screen = screen,
        contentId = when (screen) {
            // Strips the full author prefix, so "media:author:42" gives 42. A non-numeric tail
            // gives null.
            AnalyticsScreen.AUTHOR ->
                route.removePrefix("media:author:").toLongOrNull()
            // Takes the text after the first colon. "work:17" gives 17 and "pdf-reader:5" gives 5,
            // but "reader:5:page" gives null because "5:page" does not parse as a number.
            AnalyticsScreen.WORK,
            AnalyticsScreen.BOOK_READER,
            AnalyticsScreen.CAMPAIGN -> route.substringAfter(':').toLongOrNull()
            else -> null
        },
    )
}

/**
 * Matching is by raw prefix, so "/api/app/v1/works/3" is MEDIA and "/profile" counts as AUTH.
 */
fun analyticsApiArea(path: String): AnalyticsArea = when {
    path.startsWith("/api/app/v1/home") -> AnalyticsArea.HOME
    path.startsWith("/api/app/v1/auth") || path.startsWith("/profile") -> AnalyticsArea.AUTH
    path.startsWith("/fond/") || path.startsWith("/api/app/v1/fund") -> AnalyticsArea.FUND
    path.startsWith("/api/bible") ||
        path.startsWith("/api/app/v1/bible") ||
        path.startsWith("/bible-reader/api/") -> AnalyticsArea.BIBLE
    path.startsWith("/api/app/v1/media") ||
        path.startsWith("/api/app/v1/works") -> AnalyticsArea.MEDIA
    path.startsWith("/api/app/v1/user") -> AnalyticsArea.USER_STATE
    path.startsWith("/api/app/v1/updates") -> AnalyticsArea.UPDATES
    path.startsWith("/api/app/v1/content") -> AnalyticsArea.CONTENT
    else -> AnalyticsArea.OTHER
}
