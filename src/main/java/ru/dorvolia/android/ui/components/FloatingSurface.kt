/*
 * Supplies a shared soft drop shadow for floating surfaces.
 */
package ru.dorvolia.android.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/**
 * The shadow is drawn without clipping, so content may extend past the shape.
 */
fun Modifier.subtleFloatingShadow(shape: Shape): Modifier =
    shadow(
        elevation = 3.dp,
        shape = shape,
        clip = false,
        ambientColor = Color.Black.copy(alpha = 0.16f),
        spotColor = Color.Black.copy(alpha = 0.22f),
    )
