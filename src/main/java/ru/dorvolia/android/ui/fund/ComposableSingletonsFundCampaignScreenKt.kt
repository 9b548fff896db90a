/*
 * Stores the fixed icons and button labels of the fund campaign screen as composable lambdas in
 * one object. Each lambda is built once when the object loads, and callers share that instance.
 */
package ru.dorvolia.android.ui.fund

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsFundCampaignScreen {
    /**
     * The content description gives screen readers a spoken label, since the icon itself has no
     * text.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Share, contentDescription = "Поделиться")
    }

    /**
     * The RowScope receiver matches the content slot of a Material button, which lays out its
     * children in a row.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Повторить")
    }

    internal val beneficiaryProgramsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Подопечные программы")
    }

    internal val scrollToTopIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowUpward, contentDescription = "Наверх")
    }
}
