/*
 * Keeps one shared composable lambda that draws a white close icon, so every caller reuses the
 * same instance instead of creating a new one.
 */
package ru.dorvolia.android.ui.images

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletons {
    internal val closeImageIcon: @Composable () -> Unit = { // ZoomableImageViewer.kt:102
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть изображение",
            tint = Color.White,
        )
    }
}
