/*
 * Navigation targets form a closed set: each variant carries the ID, URL or slug it needs, or
 * nothing, so a Kotlin `when` over them can be exhaustive.
 */
package ru.dorvolia.android.ui.navigation

sealed interface SiteDestination {
    data class Work(val id: Long) : SiteDestination
    /**
     * chapterAnchor defaults to null when no chapter is given.
     */
    data class Reader(val bookId: Long, val chapterAnchor: String? = null) : SiteDestination
    data class WorkHref(val url: String) : SiteDestination
    data class Bible(val url: String) : SiteDestination
    data class Article(val url: String) : SiteDestination
    /**
     * Only kind is required; taxonomy and slug default to null.
     */
    data class Publications(
        val kind: String,
        val taxonomy: String? = null,
        val slug: String? = null,
    ) : SiteDestination
    data class AuthorSlug(val slug: String, val url: String) : SiteDestination
    data class SitePage(val url: String) : SiteDestination
    data class MediaRoute(val url: String) : SiteDestination
    data class Campaign(val id: Long) : SiteDestination
    /**
     * Targets without parameters are data objects, so each is a single instance.
     */
    data object Media : SiteDestination
    data object Fund : SiteDestination
    data object FundApplication : SiteDestination
    /**
     * programmeId is optional, so a section can be given alone.
     */
    data class FundDirectory(
        val section: String,
        val programmeId: Long? = null,
    ) : SiteDestination
}
