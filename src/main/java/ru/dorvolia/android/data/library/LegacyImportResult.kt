/*
 * Outcome of an import run, carrying the imported item count on success.
 */
package ru.dorvolia.android.data.library

sealed interface LegacyImportResult {
    data object Disabled : LegacyImportResult
    data object Failed : LegacyImportResult
    data class Imported(val count: Int) : LegacyImportResult
}
