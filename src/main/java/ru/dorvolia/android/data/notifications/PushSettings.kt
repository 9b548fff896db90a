/*
 * Immutable snapshot of the push identity and the per-category notification switches, which
 * PushSettingsStore builds from stored preferences.
 */
package ru.dorvolia.android.data.notifications

data class PushSettings(
    val id: String = "",
    val secret: String = "",
    val fid: String? = null,
    val enabled: Boolean = false,
    val media: Boolean = true,
    val fund: Boolean = true,
    val announcements: Boolean = true,
    /** Whether the enabled flag has ever been stored. */
    val enabledConfigured: Boolean = false,
    val permissionRequested: Boolean = false,
) {
    /**
     * Example: with enabled=true and fund=false, accepts("fund") is false; any name other than the
     * three listed is false even when enabled.
     */
    fun accepts(category: String): Boolean = enabled && when (category) {
        "media" -> media
        "fund" -> fund
        "announcements" -> announcements
        else -> false
    }
}
