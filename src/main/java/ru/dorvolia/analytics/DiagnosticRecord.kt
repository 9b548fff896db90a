/*
 * Buffered diagnostic; attributes() flattens it, with metadata keys overriding same-named detail
 * keys.
 */
package ru.dorvolia.analytics

data class DiagnosticRecord(
    val id: String,
    val details: Map<String, Any>,
    val first: Long,
    val last: Long,
    val occurrences: Int = 1,
) {
    fun attributes(): Map<String, Any> = details + mapOf("fingerprint" to id, "first_seen_ms" to first, "last_seen_ms" to last, "occurrences" to occurrences)
}
