/*
 * Holds two reusable composable lambdas: an auto-mirrored back-arrow icon with a Russian content
 * description, and a Russian reset-appearance text label that runs in a RowScope, as Material
 * button content does.
 */
package ru.dorvolia.android.widget.latest

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val backIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Назад"
        )
    }

internal val resetAppearanceLabel: @Composable RowScope.() -> Unit =
    {
        Text(text = "Сбросить оформление")
    }
