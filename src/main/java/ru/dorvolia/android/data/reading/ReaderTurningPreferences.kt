/*
 * Holds page-turn settings and turns a tap at fractional coordinates into previous, next or menu.
 */
@file:JvmName("ReaderTurningPreferencesKt")

package ru.dorvolia.android.data.reading

data class ReaderTurningPreferences(
    val swipe: Boolean = true,
    val tapScheme: String = "thirds",
    val animated: Boolean = false,
    val doubleTapZoom: Boolean = true,
) {
    fun normalized(): ReaderTurningPreferences {
        // Unknown scheme names fall back to thirds, so later checks see only five known values.
        val scheme = tapScheme.takeIf {
            it in setOf("thirds", "edges", "vertical", "leftHanded", "menu")
        } ?: "thirds"
        return copy(
            tapScheme = scheme,
        )
    }
}

fun readerTapAction(value: ReaderTurningPreferences, x: Float, y: Float): ReaderTapAction {
    // NaN or infinite coordinates fit no zone, so they open the menu.
    if (!x.isFinite() || !y.isFinite()) return ReaderTapAction.MENU
    val tapScheme = value.normalized().tapScheme
    if (tapScheme == "menu") return ReaderTapAction.MENU
    // Example: x = 1.4 under thirds clamps to 1.0, which is above 0.667 and gives NEXT.
    val coordinate = (if (tapScheme == "vertical") y else x).coerceIn(0f, 1f)
    val edge = if (tapScheme == "edges") 0.20f else 0.33333334f
    val action = when {
        coordinate < edge -> ReaderTapAction.PREVIOUS
        coordinate > 1f - edge -> ReaderTapAction.NEXT
        else -> ReaderTapAction.MENU
    }
    return if (tapScheme != "leftHanded") {
        action
    } else {
        // leftHanded keeps the thirds widths but swaps the two edge zones.
        when (action) {
            ReaderTapAction.PREVIOUS -> ReaderTapAction.NEXT
            ReaderTapAction.NEXT -> ReaderTapAction.PREVIOUS
            else -> action
        }
    }
}
