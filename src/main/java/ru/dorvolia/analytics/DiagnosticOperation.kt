/*
 * Enumerates the operations during which a diagnostic can be raised.
 */
package ru.dorvolia.analytics

enum class DiagnosticOperation {
    UI_REPORT, API_REQUEST, SYNC_PREPARE, SYNC_PULL, SYNC_PUSH, SYNC_APPLY, PLAYER
}
