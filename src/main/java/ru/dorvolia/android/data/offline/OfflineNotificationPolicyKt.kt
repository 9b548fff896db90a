/*
 * Cover downloads run without a notification, and every other kind shows one through completion.
 */
@file:JvmName("OfflineNotificationPolicyKt")

package ru.dorvolia.android.data.offline

import android.app.DownloadManager

fun offlineNotificationVisibility(kind: String): Int =
    if (kind == "cover") {
        DownloadManager.Request.VISIBILITY_HIDDEN
    } else {
        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
    }
