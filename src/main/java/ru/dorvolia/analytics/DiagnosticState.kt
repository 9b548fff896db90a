/*
 * Snapshot of pending records and seen fingerprints exchanged with a journal.
 */
package ru.dorvolia.analytics

data class DiagnosticState(val pending: List<DiagnosticRecord> = emptyList(), val seen: List<String> = emptyList())
