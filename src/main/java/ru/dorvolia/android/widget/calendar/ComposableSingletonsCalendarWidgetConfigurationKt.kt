/*
 * Holds two reusable composable lambdas: a back-arrow icon with a spoken "back" description, and
 * the text of a reset-appearance button meant for a RowScope such as a button's content. Both are
 * mutable internal properties, so module code can swap them.
 */
package ru.dorvolia.android.widget.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

public object ComposableSingletonsCalendarWidgetConfigurationKt {
    internal var backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal var resetAppearanceText: @Composable RowScope.() -> Unit = {
        Text("Сбросить оформление")
    }
}
