/*
 * Outcome of probing for legacy data: disabled, failed, nothing found, or a preview.
 */
package ru.dorvolia.android.data.library

sealed interface LegacyImportCheck {
    data object Disabled : LegacyImportCheck
    data object Failed : LegacyImportCheck
    data object NothingToImport : LegacyImportCheck
    data class Found(val preview: LegacyLibraryPreview) : LegacyImportCheck
}
