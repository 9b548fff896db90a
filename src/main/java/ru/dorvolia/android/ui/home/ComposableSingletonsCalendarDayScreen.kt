/*
 * Keeps the theme-tinted back-arrow icon for the calendar day screen as one lambda on an object,
 * built once on first access.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import ru.dorvolia.android.ui.theme.DorvoliaColors

@Suppress("ktlint")
internal object ComposableSingletonsCalendarDayScreenKt {
    // Back navigation icon
    val `lambda-1`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад",
            tint = DorvoliaColors.ink,
        )
    }
}
