/*
 * Holds optional dark-theme color strings for a home slide, filled key by key from a slide's
 * darkColors object.
 */
package ru.dorvolia.android.data.home

data class HomeSlideColors(
    val background: String? = null,
    val accent: String? = null,
    val text: String? = null,
    val muted: String? = null,
    val underline: String? = null,
    val actionBackground: String? = null,
    val actionText: String? = null,
    val overlay: String? = null,
)
