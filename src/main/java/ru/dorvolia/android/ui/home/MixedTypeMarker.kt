/*
 * Holds the label, icon and colour shown together for one marker.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class MixedTypeMarker(
    val label: String,
    val icon: ImageVector,
    val color: Color,
)
