package ru.dorvolia.android.data.reading

data class ReaderTurningPreferences(
    val swipe: Boolean = true,
    val tapScheme: String = "thirds",
    val animated: Boolean = false,
    val doubleTapZoom: Boolean = true,
) {
    /**
     * An unrecognised tapScheme falls back to "thirds"; other fields are kept unchanged.
     */
    fun normalized(): ReaderTurningPreferences {
        val scheme = tapScheme.takeIf {
            it in setOf("thirds", "edges", "vertical", "leftHanded", "menu")
        } ?: "thirds"
        return copy(
            tapScheme = scheme,
        )
    }
}
