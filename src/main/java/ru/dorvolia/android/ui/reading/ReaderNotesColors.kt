/*
 * Holds six Compose colors as one value with data-class equality and copy.
 */
package ru.dorvolia.android.ui.reading

import androidx.compose.ui.graphics.Color

data class ReaderNotesColors(
    val background: Color, val surface: Color,
    val soft: Color, val ink: Color, val muted: Color, val border: Color,
)
