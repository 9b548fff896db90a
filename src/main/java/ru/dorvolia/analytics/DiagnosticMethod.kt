/*
 * Enumerates the request methods a diagnostic can record.
 */
package ru.dorvolia.analytics

enum class DiagnosticMethod {
    GET, POST, PUT, DELETE
}
