/*
 * Keeps four row-scoped composable lambdas as fields of one object, created once on first access,
 * so callers can reuse the same instances rather than building new ones on each call.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DownloadForOffline
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Кеш лямбд для [HomeConnectionScreen].
 */
internal object ComposableSingletonsHomeConnectionScreen {

    /**
     * Places an icon before its label in a row; the icon has no content description, so the text
     * alone names the action, and its 8 dp end padding separates it from the label.
     */
    @JvmField
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("Попробовать ещё раз")
    }

    /**
     * Same icon-then-label layout as the retry content; only the icon and label differ here and in
     * the two fields below.
     */
    @JvmField
    val offlineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.DownloadForOffline,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("Перейти в скачанное")
    }

    @JvmField
    val libraryButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.MenuBook,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("Перейти в Библию")
    }

    @JvmField
    val settingsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text("Настройки")
    }
}
