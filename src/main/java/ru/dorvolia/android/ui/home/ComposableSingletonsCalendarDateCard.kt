/*
 * Holds three fixed composable pieces for a date card: left and right arrow icons with
 * accessibility descriptions, and a bold "Today" label. Each one is a property of a single object,
 * so every lambda is built once, on first access, and the same instance is returned after that.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Suppress("ktlint")
internal object ComposableSingletonsCalendarDateCardKt {
    // Previous-day arrow icon
    val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "Предыдущий день")
    }

    // "Today" button label
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text("Сегодня", fontWeight = FontWeight.Bold)
    }

    // Next-day arrow icon
    val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "Следующий день")
    }
}
