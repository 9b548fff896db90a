/*
 * Maps a slide URL to an action string. Root-relative or https links on browser-target slides get
 * a "@browser:" prefix, calendar URLs become a section action, and any other URL passes through
 * unchanged.
 */
package ru.dorvolia.android.ui.home

import ru.dorvolia.android.data.home.HomeSlide

fun HomeSlide.navigationAction(url: String): String {
    return when {
        linkTarget == "browser" &&
            (url.startsWith("/") && !url.startsWith("//") || url.startsWith("https://")) -> "@browser:$url"
        // Query, fragment and trailing slash are dropped first, so "/calendar/?a=1#x" still
        // matches.
        url.substringBefore('?').substringBefore('#').trimEnd('/') in setOf(
            "/calendar",
            "https://site.example/calendar",
            "https://www.site.example/calendar"
        ) -> "@section:calendar"
        else -> url
    }
}
