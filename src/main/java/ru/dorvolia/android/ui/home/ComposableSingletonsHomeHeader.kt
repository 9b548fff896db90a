/*
 * Keeps three icon-only composable lambdas, each created once on first access of the object, so
 * callers can pass the same instances on every call.
 */
package ru.dorvolia.android.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Кеш лямбд для [HomeHeader].
 */
internal object ComposableSingletonsHomeHeader {

    /**
     * A null content description marks each icon as decorative, leaving any accessible label to
     * whatever wraps it.
     */
    @JvmField
    val fileDownloadIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.FileDownload, contentDescription = null)
    }

    @JvmField
    val notificationsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Notifications, contentDescription = null)
    }

    @JvmField
    val personOutlineIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.PersonOutline, contentDescription = null)
    }
}
