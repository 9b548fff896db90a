/*
 * Holds optional analytics event fields and flattens them into an attribute map with snake_case
 * keys. Null fields are left out, enum values become lowercase names via Locale.ROOT, and numbers
 * are either dropped or clamped depending on the field. Push details are added only when the
 * caller passes includePush.
 */
package ru.dorvolia.analytics

import java.util.Locale

data class AnalyticsProperties(
    val screen: AnalyticsScreen? = null,
    val content: AnalyticsContent? = null,
    val action: AnalyticsAction? = null,
    val area: AnalyticsArea? = null,
    val contentId: Long? = null,
    val workId: Long? = null,
    val count: Int? = null,
    val progressPercent: Int? = null,
    val listenedSeconds: Long? = null,
    val durationSeconds: Long? = null,
    val speed: Float? = null,
    val enabled: Boolean? = null,
    val success: Boolean? = null,
    val statusCode: Int? = null,
    val chapter: Int? = null,
    val offline: Boolean? = null,
    val paged: Boolean? = null,
    val authProvider: AnalyticsAuthProvider? = null,
    val choice: AnalyticsChoice? = null,
    val timeoutMinutes: Int? = null,
    val linkVerification: AnalyticsLinkVerification? = null,
    val push: AnalyticsPush? = null,
    val authenticated: Boolean? = null,
) {
    internal fun attributes(includePush: Boolean = false): Map<String, Any> = buildMap {
        screen?.let { put("screen", it.name.lowercase(Locale.ROOT)) }
        content?.let { put("content", it.name.lowercase(Locale.ROOT)) }
        action?.let { put("action", it.name.lowercase(Locale.ROOT)) }
        area?.let { put("area", it.name.lowercase(Locale.ROOT)) }
        // Zero and negative ids are omitted rather than sent.
        contentId?.takeIf { it > 0 }?.let { put("content_id", it) }
        workId?.takeIf { it > 0 }?.let { put("work_id", it) }
        // Negative counts are dropped, while large ones are capped, so 2_000_000 is sent as
        // 1_000_000.
        count?.takeIf { it >= 0 }?.let { put("count", it.coerceAtMost(1_000_000)) }
        // Unlike most fields, progress is clamped rather than dropped: -5 becomes 0 and 150
        // becomes 100.
        progressPercent?.let { put("progress_percent", it.coerceIn(0, 100)) }
        // listenedSeconds is sent under the key position_seconds, and 604_800 is seven days of
        // seconds.
        listenedSeconds?.takeIf { it > 0 }?.let { put("position_seconds", it.coerceAtMost(604_800)) }
        durationSeconds?.takeIf { it > 0 }?.let { put("duration_seconds", it.coerceAtMost(604_800)) }
        // NaN, infinite or out-of-range speeds are dropped entirely rather than clamped to the
        // bounds.
        speed?.takeIf { it.isFinite() && it in 0.25f..4f }?.let { put("speed", it) }
        enabled?.let { put("enabled", it) }
        success?.let { put("success", it) }
        statusCode?.takeIf { it in 100..599 }?.let { put("status_code", it) }
        chapter?.takeIf { it in 1..10_000 }?.let { put("chapter", it) }
        offline?.let { put("offline", it) }
        paged?.let { put("paged", it) }
        authenticated?.let { put("authenticated", it) }
        authProvider?.let { put("auth_provider", it.name.lowercase(Locale.ROOT)) }
        choice?.let { put("choice", it.name.lowercase(Locale.ROOT)) }
        // -1 passes the range check along with 0 to 30.
        timeoutMinutes?.takeIf { it in -1..30 }?.let { put("timeout_minutes", it) }
        linkVerification?.let { put("link_verification", it.name.lowercase(Locale.ROOT)) }
        if (includePush) {
            // The id must be at least 1 and fit in 32 unsigned bits; otherwise no push keys are
            // written at all.
            push?.takeIf { it.id in 1L until 4_294_967_296L }?.let { value ->
                put("push_id", value.id)
                put("push_type", value.type.name.lowercase(Locale.ROOT))
                // Control characters are replaced with spaces before trimming
                val sanitized = value.title.take(120)
                    .map { if (it.isISOControl()) ' ' else it }
                    .joinToString("")
                    .trim()
                // A title that is blank after sanitizing is skipped, while push_id and push_type
                // stay in the map.
                if (sanitized.isNotEmpty()) put("push_title", sanitized)
                value.source?.let { put("push_source", it.name.lowercase(Locale.ROOT)) }
            }
        }
    }
}
