/*
 * Enumerates the failure kinds a diagnostic can be classified under.
 */
package ru.dorvolia.analytics

enum class DiagnosticCode {
    FAILURE, HTTP, TIMEOUT, DNS, TLS, INVALID_DATA, IO, RESPONSE_LIMIT
}
