/*
 * Builds failure diagnostics as a flat map of technical fields that never includes the exception
 * message. capture turns an operation, an optional Throwable and properties into that map,
 * withScreen adds a screen once, and fingerprint hashes the identifying fields for deduplication.
 * restore is separate: it filters an arbitrary raw map down to allowlisted keys with type and
 * pattern checks. All free text passes through technical(), which replaces disallowed characters
 * with underscores and then truncates.
 */
package ru.dorvolia.analytics

import java.security.MessageDigest
import kotlin.math.abs

class AnalyticsDiagnostic private constructor(
    internal val details: Map<String, Any>,
) {
    /** Добавляет экран, только если он ещё не указан в диагностике. */
    internal fun withScreen(screen: AnalyticsScreen?): AnalyticsDiagnostic =
        if (screen == null || "screen" in details) {
            // An existing screen entry is never overwritten, and a null screen leaves the instance
            // unchanged.
            this
        } else {
            AnalyticsDiagnostic(details + ("screen" to screen.name.lowercase()))
        }

    /** Ключ дедупликации: SHA-256 от scope и идентифицирующих полей. */
    internal fun fingerprint(scope: String): String {
        // Missing keys become empty strings and the key order is fixed. Duration, attempt and
        // stack are not part of the identity, so repeats of one failure share a fingerprint.
        val identity = listOf("operation", "code", "area", "status_code", "exception_class", "origin")
            .joinToString("|") { key -> details[key]?.toString().orEmpty() }
        // Java's formatter prints every byte, negative ones included, as two hex digits, so the
        // result is always 64 characters.
        return "$scope|$identity".toByteArray(Charsets.UTF_8)
            .let { bytes ->
                MessageDigest.getInstance("SHA-256")
                    .digest(bytes)
                    .joinToString("") { byte -> "%02x".format(byte) }
            }
    }

    companion object {
        /** Фиксированный набор технических полей без сообщения исходной ошибки. */
        @Suppress("LongParameterList")
        fun capture(
            operation: DiagnosticOperation,
            cause: Throwable? = null,
            properties: AnalyticsProperties = AnalyticsProperties(),
            code: DiagnosticCode = DiagnosticCode.FAILURE,
            method: DiagnosticMethod? = null,
            durationMillis: Long? = null,
            attempt: Int? = null,
        ): AnalyticsDiagnostic {
            // Цепочка причин до четырёх элементов; при зацикливании обход прекращается.
            val causes = mutableListOf<Throwable>()
            var current = cause
            while (current != null && causes.size < 4) {
                if (causes.any { it === current }) break
                causes += current
                current = current.cause
            }
            // Without a cause, a fresh Throwable records the caller's own stack, and
            // exception_class falls back to ReportedFailure.
            val callerStack = cause?.stackTrace ?: Throwable().stackTrace
            val stack = callerStack
                .filterNot {
                    // Frames from the analytics package and the two named reporting classes are
                    // dropped, so origin points past the reporting path.
                    it.className.startsWith("ru.dorvolia.analytics.") ||
                        it.className == "ru.dorvolia.android.ui.error.AppErrorBus" ||
                        it.className == "ru.dorvolia.android.analytics.AppTelemetry"
                }
            // The first app frame is preferred, then any first frame; an empty stack omits origin.
            val origin = stack.firstOrNull { it.className.startsWith("ru.dorvolia.android.") }
                ?: stack.firstOrNull()
            return AnalyticsDiagnostic(
                buildMap {
                    // Properties go in first, so the fixed keys below override same-named
                    // attributes.
                    putAll(properties.attributes())
                    put("operation", operation.name.lowercase())
                    put("code", code.name.lowercase())
                    put("exception_class", cause?.javaClass?.name?.technical(160) ?: "ReportedFailure")
                    put("cause_types", causes.joinToString(",") { it.javaClass.name.technical(100) }.take(420))
                    // Keeps the top ten frames, one per line, each capped at 160 characters by
                    // captureFrame.
                    put("stack", stack.take(10).joinToString("\n") { it.captureFrame() })
                    origin?.let { put("origin", it.captureFrame()) }
                    if (method != null) put("method", method.name)
                    // Clamped: -5 becomes 0 and 5,000,000 becomes 3,600,000; attempt likewise
                    // stays within 1..1000.
                    if (durationMillis != null) put("duration_ms", durationMillis.coerceIn(0L, 3_600_000L))
                    if (attempt != null) put("attempt", attempt.coerceIn(1, 1000))
                },
            )
        }

        /**
         * Gives Class#method(File:42); a missing file name leaves the slot empty, and a negative
         * line number keeps its minus sign.
         */
        private fun StackTraceElement.captureFrame(): String =
            "$className#$methodName(${fileName.orEmpty()}:$lineNumber)".technical(160)

        /** Оставляет только ограниченный набор технических полей; повреждённые значения отбрасываются по полю. */
        internal fun restore(raw: Map<String, Any>): Map<String, Any> = buildMap {
            // Unknown keys and values of the wrong type or shape are dropped one by one rather
            // than failing the whole map.
            val technicalTextKeys = setOf("exception_class", "cause_types", "stack", "origin")
            val requiredEnums = setOf(
                "operation", "code", "method", "screen", "content", "action", "area",
                "auth_provider", "choice", "link_verification",
            )
            val integerKeys = setOf(
                "duration_ms", "attempt", "content_id", "work_id", "count", "progress_percent",
                "position_seconds", "duration_seconds", "speed", "status_code", "chapter",
                "timeout_minutes",
            )
            val booleanKeys = setOf("enabled", "success", "offline", "paged", "authenticated")
            raw.forEach { (key, value) ->
                when {
                    // release is kept whole only if it matches the pattern; otherwise it is
                    // dropped, not sanitized.
                    key == "release" && value is String && value.matches(Regex("[a-zA-Z0-9_.()-]{1,80}")) ->
                        put(key, value)
                    // Technical text is re-sanitized rather than rejected, with 1600 characters
                    // for stack and 420 for the rest.
                    key in technicalTextKeys && value is String -> put(
                        key,
                        value.technical(if (key == "stack") 1600 else 420),
                    )
                    key in requiredEnums && value is String && value.matches(Regex("[a-zA-Z0-9_]{1,50}")) ->
                        put(key, value)
                    // Any Number type is kept as-is; NaN fails the comparison and infinities
                    // exceed MAX_VALUE, so both are dropped.
                    key in integerKeys && value is Number && abs(value.toDouble()) <= Double.MAX_VALUE -> put(key, value)
                    key in booleanKeys && value is Boolean -> put(key, value)
                }
            }
        }

        /**
         * Replacement happens before truncation, so "a b" becomes "a_b" and the limit counts
         * replaced characters.
         */
        private fun String.technical(limit: Int): String =
            replace(Regex("[^a-zA-Z0-9_.$#():,<>\\n-]"), "_").take(limit)
    }
}
