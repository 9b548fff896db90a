package ru.dorvolia.android.ui.fund

import android.content.Context

import java.net.URI

import ru.dorvolia.android.ui.navigation.ExternalBrowser

/** Открывает только HTTPS-ссылки с хостом и без данных пользователя в адресе. */
object DonationBrowser {
    fun open(context: Context, rawUrl: String): Boolean {
        val uri = try {
            URI(rawUrl)
        } catch (_: Exception) {
            return false
        }
        // Anything that fails to parse or is not HTTPS with a non-blank host and no user info is
        // refused.
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.rawUserInfo != null) return false
        return ExternalBrowser.open(context, rawUrl)
    }
}
